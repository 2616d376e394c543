/*
 * Sign-up screen that collects a nickname, gender and portrait, then drives the login through
 * ApiClient and the shared EventBus. Clicks on the gender, portrait and submit buttons update
 * local state and call ApiClient.login. Completion events come back through onComplete: type 1
 * saves the nickname, and type 6 marks the user logged in and sends the chosen portrait. A later
 * result event of type 19 acts only once loggedIn is set; it then either opens AccountRetrieval or
 * calls WiGame.finishLogin before closing. The intent flags force, no_guest and prompt_binding
 * decide whether guest login is offered, what the back key does and whether account binding is
 * prompted.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.response.ResultListener;

import java.io.File;

public class Login extends Activity implements View.OnClickListener, ResultListener, CompletionListener {
    private ImageButton portrait1Button;
    private ImageButton portrait2Button;
    private ImageButton portrait3Button;
    private ImageButton portrait4Button;
    private ImageButton portrait5Button;
    private Button maleButton;
    private Button femaleButton;
    private EditText usernameEdit;
    private ViewGroup mainPanel;
    private View progressPanel;
    private View hookView;
    private View indicator;

    /**
     * Set only when event type 6 completes without failure. Event type 19 is ignored until then,
     * so the screen cannot close on a result that arrives before this login has finished.
     */
    private boolean loggedIn;
    private boolean forceLogin;
    private boolean noGuest;
    private boolean promptBinding;
    private String nickname;
    /**
     * Picture returned by the gallery for slot 5. It is recycled and cleared whenever it is
     * replaced, uploaded, or the activity is destroyed.
     */
    private Bitmap portraitBitmap;

    /**
     * Selected portrait slot, 1 to 5. Slots 1 to 4 map to bundled drawables for the selected
     * gender, and slot 5 maps to portraitBitmap.
     */
    private int portraitIndex;
    /**
     * Set by a first back press in onKeyDown, so that onKeyUp only acts on a back key whose press
     * this activity saw.
     */
    private boolean backKeyDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(WiGame.screenOrientation);

        // requestWindowFeature must run before setContentView, because Android throws if a window
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceHelper.getLayoutId("wy_activity_login"));

        // Extras are read before bindViews because forceLogin and noGuest decide whether the guest
        // button is shown.
        readIntentExtras();

        bindViews();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        forceLogin = intent.getBooleanExtra("force", false);
        noGuest = intent.getBooleanExtra("no_guest", false);
        promptBinding = intent.getBooleanExtra("prompt_binding", false);
        // Slot 1 is preselected, so a user who never taps a portrait still gets wy_portrait_male_1
        // or wy_portrait_female_1.
        portraitIndex = 1;
        EventBus bus = EventBus.getInstance();
        // The casts pick which addListener overload receives this instance, since it implements
        // both listener interfaces and must be registered once as each. onDestroy removes both
        // registrations the same way.
        bus.addListener((CompletionListener) this);
        bus.addListener((ResultListener) this);
    }

    private void bindViews() {
        maleButton = (Button) findViewById(ResourceHelper.getId("wy_b_male"));
        femaleButton = (Button) findViewById(ResourceHelper.getId("wy_b_female"));
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceHelper.getId("wy_ll_main_panel"));
        usernameEdit = (EditText) findViewById(ResourceHelper.getId("wy_et_username"));
        indicator = findViewById(ResourceHelper.getId("wy_iv_indicator"));
        hookView = findViewById(ResourceHelper.getId("wy_iv_hook"));

        portrait1Button = (ImageButton) findViewById(ResourceHelper.getId("wy_ib_portrait_1"));
        portrait2Button = (ImageButton) findViewById(ResourceHelper.getId("wy_ib_portrait_2"));
        portrait3Button = (ImageButton) findViewById(ResourceHelper.getId("wy_ib_portrait_3"));
        portrait4Button = (ImageButton) findViewById(ResourceHelper.getId("wy_ib_portrait_4"));
        portrait5Button = (ImageButton) findViewById(ResourceHelper.getId("wy_ib_portrait_5"));
        portrait1Button.setOnClickListener(this);
        portrait2Button.setOnClickListener(this);
        portrait3Button.setOnClickListener(this);
        portrait4Button.setOnClickListener(this);
        portrait5Button.setOnClickListener(this);

        // Male is the default gender. There is no separate gender field: submit and the portrait
        // upload read maleButton.isSelected(), so this selected state is the only record of
        // gender.
        maleButton.setSelected(true);
        maleButton.setOnClickListener(this);

        femaleButton = (Button) findViewById(ResourceHelper.getId("wy_b_female"));
        femaleButton.setOnClickListener(this);

        Button guestButton = (Button) findViewById(ResourceHelper.getId("wy_b_guest"));
        guestButton.setOnClickListener(this);
        // Guest login is hidden whenever forceLogin or noGuest is set, which matches onKeyUp
        // skipping the guest login in those same cases.
        guestButton.setVisibility(forceLogin || noGuest ? View.GONE : View.VISIBLE);

        Button submitButton = (Button) findViewById(ResourceHelper.getId("wy_b_submit"));
        submitButton.setOnClickListener(this);

        Button useBoundAccountButton = (Button) findViewById(ResourceHelper.getId("wy_b_use_bound_account"));
        useBoundAccountButton.setOnClickListener(this);
    }

    @Override
    public void onResult(GameEvent event) {
        switch (event.type) {
        case 19:
            if (loggedIn) {
                // With prompt_binding set and the current user not bound, AccountRetrieval is
                // opened with process_pending instead of completing the login here.
                if (promptBinding && !WiGame.getCurrentUser().isBound()) {
                    Intent intent = new Intent(this, AccountRetrieval.class);
                    intent.putExtra("process_pending", true);
                    startActivity(intent);
                } else {
                    WiGame.finishLogin();
                }
                // Both branches close this screen.
                finish();
            }
            break;
        }
    }

    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
        case 1:
            // UI changes are wrapped in runOnUiThread so they run on the main thread whatever
            // thread delivers the event. The toast is skipped when the message is null or empty,
            // and hiding the progress panel lets the user try again.
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressPanel.setVisibility(View.INVISIBLE);
                        UiHelper.hidePanel(mainPanel);
                        if (!TextUtils.isEmpty((String) event.result)) {
                            Toast.makeText(Login.this, (String) event.result, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // event 1 carries the new user's id; the nickname is the name submitted
                nickname = usernameEdit.getText().toString().trim();
                ApiClient.saveNickname(nickname);
            }
            break;
        case 6:
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressPanel.setVisibility(View.INVISIBLE);
                        UiHelper.hidePanel(mainPanel);
                        Toast.makeText(Login.this, (String) event.result, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // loggedIn is set before the portrait is sent, so that a later event type 19 can
                // close the screen.
                loggedIn = true;
                // slot 5 holds the picture chosen from the gallery (none: no portrait is set), the
                // others are bundled drawables
                if (portraitIndex == 5 && portraitBitmap != null) {
                    // The gallery bitmap is turned into bytes, then recycled and cleared right
                    // away, so that onDestroy finds nothing left to recycle.
                    byte[] data = UiHelper.bitmapToBytes(portraitBitmap);
                    portraitBitmap.recycle();
                    portraitBitmap = null;
                    ApiClient.uploadPortrait(data);
                } else if (portraitIndex != 5) {
                    // Example: with female selected and slot 3, the format gives
                    // wy_portrait_female_3. That drawable is loaded, Base64 encoded and passed to
                    // setPortrait.
                    ApiClient.setPortrait(UiHelper.encodeBase64(UiHelper.loadDrawable(this, ResourceHelper
                            .getDrawableId(String.format(maleButton.isSelected() ? "wy_portrait_male_%d"
                                    : "wy_portrait_female_%d", portraitIndex)))));
                }
            }
            // propagate is cleared on both success and failure of event type 6.
            event.propagate = false;
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Request code 1 is the image picker started by selectPortrait(5).
        case 1:
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();

                // If the result carries no extras nothing changes, and slot 5 stays selected with
                // whatever bitmap it already had.
                if (extras != null) {
                    // An earlier pick is recycled first, so that replacing the picture never keeps
                    // two bitmaps alive.
                    if (portraitBitmap != null) {
                        portraitBitmap.recycle();
                        portraitBitmap = null;
                    }

                    // Thumbnail edge of 36 dp converted to pixels; at a density of 2.0 this is 72
                    // px.
                    int portraitSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                            getResources().getDisplayMetrics());

                    // The picked image arrives either inline as the data parcelable or, when that
                    // is absent, as a file path.
                    portraitBitmap = (Bitmap) extras.getParcelable("data");

                    if (portraitBitmap == null) {
                        String filePath = extras.getString("filePath");
                        if (!TextUtils.isEmpty(filePath)) {
                            try {
                                // An OutOfMemoryError while decoding is swallowed and leaves
                                // portraitBitmap null, so no thumbnail is set. The finally block
                                // deletes the file whether decoding worked or not.
                                portraitBitmap = BitmapFactory.decodeFile(filePath);
                            } catch (OutOfMemoryError e) {
                            } finally {
                                File file = new File(filePath);
                                if (file != null) {
                                    file.delete();
                                }
                            }
                        }
                    }

                    if (portraitBitmap != null) {
                        portrait5Button.setImageBitmap(UiHelper.scaleBitmap(portraitBitmap, portraitSize, portraitSize));
                    }
                }
            } else {
                // On cancel with nothing picked before, selection falls back to slot 1, so slot 5
                // is not left selected without a picture. An earlier pick keeps slot 5 selected.
                if (portraitBitmap == null) {
                    selectPortrait(1);
                }
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.getId("wy_b_male")) {
            maleButton.setSelected(true);
            femaleButton.setSelected(false);
            // The indicator under the gender buttons sits at -20 dp for male and 70 dp for female;
            // at a density of 1.5 these become -30 and 105 px.
            int indicatorPos = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -20, getResources()
                    .getDisplayMetrics());
            ((FrameLayout.LayoutParams) indicator.getLayoutParams()).leftMargin = indicatorPos;
            indicator.requestLayout();
            // Only slots 1 to 4 switch to the gender's drawables; slot 5 keeps the gallery
            // picture.
            portrait1Button.setImageResource(ResourceHelper.getDrawableId("wy_portrait_male_1"));
            portrait2Button.setImageResource(ResourceHelper.getDrawableId("wy_portrait_male_2"));
            portrait3Button.setImageResource(ResourceHelper.getDrawableId("wy_portrait_male_3"));
            portrait4Button.setImageResource(ResourceHelper.getDrawableId("wy_portrait_male_4"));
        } else if (id == ResourceHelper.getId("wy_b_female")) {
            maleButton.setSelected(false);
            femaleButton.setSelected(true);
            int indicatorPos = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
                    .getDisplayMetrics());
            ((FrameLayout.LayoutParams) indicator.getLayoutParams()).leftMargin = indicatorPos;
            indicator.requestLayout();
            portrait1Button.setImageResource(ResourceHelper.getDrawableId("wy_portrait_female_1"));
            portrait2Button.setImageResource(ResourceHelper.getDrawableId("wy_portrait_female_2"));
            portrait3Button.setImageResource(ResourceHelper.getDrawableId("wy_portrait_female_3"));
            portrait4Button.setImageResource(ResourceHelper.getDrawableId("wy_portrait_female_4"));
        } else if (id == ResourceHelper.getId("wy_b_guest")) {
            // Guest login sends an empty name, gender M and true as the last argument, then closes
            // without waiting for any event.
            ApiClient.login("", "M", true);
            finish();
        } else if (id == ResourceHelper.getId("wy_b_submit")) {
            String name = usernameEdit.getText().toString().trim();
            // A name that is empty or only whitespace shows a toast and returns before the
            // progress panel is shown or any request is made.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_nickname_cannot_be_empty"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            progressPanel.setVisibility(View.VISIBLE);
            UiHelper.showPanel(mainPanel);
            ApiClient.login(name, maleButton.isSelected() ? "M" : "F", false);
        } else if (id == ResourceHelper.getId("wy_b_use_bound_account")) {
            // forceLogin, noGuest and promptBinding are passed on unchanged with from_login set,
            // and this screen finishes right after starting the other one.
            Intent intent = new Intent(this, UseAnotherAccount.class);
            intent.putExtra("from_login", true);
            intent.putExtra("force", forceLogin);
            intent.putExtra("no_guest", noGuest);
            intent.putExtra("prompt_binding", promptBinding);
            startActivity(intent);
            finish();
        } else if (id == ResourceHelper.getId("wy_ib_portrait_1")) {
            selectPortrait(1);
        } else if (id == ResourceHelper.getId("wy_ib_portrait_2")) {
            selectPortrait(2);
        } else if (id == ResourceHelper.getId("wy_ib_portrait_3")) {
            selectPortrait(3);
        } else if (id == ResourceHelper.getId("wy_ib_portrait_4")) {
            selectPortrait(4);
        } else if (id == ResourceHelper.getId("wy_ib_portrait_5")) {
            selectPortrait(5);
        }
    }

    private void selectPortrait(int index) {
        portraitIndex = index;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hookView.getLayoutParams();
        // The hook offset is 40 dp plus 50 dp for each slot after the first: slot 1 gives 40 dp,
        // slot 3 gives 140 dp and slot 5 gives 240 dp.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40 + 50 * (portraitIndex - 1),
                getResources().getDisplayMetrics());
        params.leftMargin = margin;
        hookView.requestLayout();
        // Slot 5 starts the image picker with request code 1, whose result arrives in
        // onActivityResult. If no app can handle it, a toast is shown and portraitIndex stays 5.
        if (index == 5) {
            try {
                startActivityForResult(UiHelper.createImagePickerIntent(256, 256, 1, 1, null), 1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_no_image_gallery"), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (portraitBitmap != null) {
            portraitBitmap.recycle();
            portraitBitmap = null;
        }
        // Listeners are removed from the shared bus so it stops calling back into a destroyed
        // activity.
        EventBus bus = EventBus.getInstance();
        bus.removeListener((CompletionListener) this);
        bus.removeListener((ResultListener) this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated back press is consumed; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backKeyDown = true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening search over this screen.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && backKeyDown) {
            backKeyDown = false;
            // With forceLogin, back cancels the whole login through WiGame.cancelLogin. Otherwise
            // back logs in as a guest, unless noGuest is set, in which case it only closes.
            if (forceLogin) {
                finish();
                WiGame.cancelLogin();
            } else {
                if (!noGuest) {
                    ApiClient.login("", "M", true);
                    finish();
                } else {
                    finish();
                }
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The profile is fetched only when WiGame.profileId is null or empty.
        if (WiGame.profileId == null || WiGame.profileId.isEmpty()) {
            ApiClient.fetchProfile();
        }
    }
}
