package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wiyun.game.model.payload.ChallengeBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ChallengeDetail's receiver: a downloaded image redraws its list; a downloaded challenge blob
 * (DownloadBlob's "blob" bytes, or the file at "tmp_path") starts the challenge in the game.
 */
class DownloadReceiver extends BroadcastReceiver {
    private final ChallengeDetail detail;

    DownloadReceiver(ChallengeDetail detail) {
        this.detail = detail;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Images and challenge blobs share this receiver; an image broadcast only redraws the
        // list.
        if (BitmapLoader.IMAGE_DOWNLOADED.equals(intent.getAction())) {
            detail.refreshList();
            return;
        }
        byte[] blob = intent.getByteArrayExtra("blob");
        // Bytes carried in the intent win over the file path.
        if (blob == null && intent.getStringExtra("tmp_path") != null) {
            blob = read(new File(intent.getStringExtra("tmp_path")));
        }
        ChallengeBundle challenge = detail.challenge;
        // Starts only when the challenge is loaded and the current user is one of its
        // participants; the blob may still be null here.
        if (challenge != null && detail.findMyParticipant() != null) {
            WiGame.playChallenge(challenge.getDefinition().getId(), detail.findMyParticipant(), challenge.getInfo(), blob);
        }
    }

    /** The file's bytes, or null when it cannot be read. */
    static byte[] read(File file) {
        // Sized from the file's length at the time of the call; a missing file throws in the open
        // below and gives null.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            // Loops because one read may return fewer bytes than asked; at end of stream it stops
            // and any unread tail stays zero.
            for (int n = 0, r; n < data.length && (r = in.read(data, n, data.length - n)) > 0;) {
                n += r;
            }
        } catch (IOException e) {
            return null;
        }
        return data;
    }
}
