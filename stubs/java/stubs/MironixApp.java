// Stand-in for the outside Mironix payment application that MironixClient starts with ACTION_PICK
// and type "vnd.mironix.android/vnd.mironix.android-payments" (request code 123): it answers every
// purchase request as its activity result, unpaid, unless a test's own call setPaid(true) makes it
// answer paid. A test makes the intent resolvable (installs it) through Robolectric's package
// manager and hands the answer back to the activity that asked.
package stubs;

import android.content.Intent;

public class MironixApp {
    /** The activity result code with which the application answers a purchase. */
    public static final int RESULT_ANSWERED = 90;
    public static final String TYPE = "vnd.mironix.android/vnd.mironix.android-payments";

    private boolean paid;

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * The answer to a purchase request: "resultList" holds the reference, the status, the error
     * code, the message, the error detail, the amount and three further fields.
     */
    public Intent answer(Intent request) {
        String myId = request.getStringExtra("myid");
        Intent data = new Intent();
        data.putExtra("result", paid ? "OK" : "NOK");
        data.putExtra("resultList", new String[] {
                myId, paid ? "SUCCESS" : "ERROR", paid ? "0" : "402", paid ? "" : "not paid", "0", paid ? "1.0" : "",
                request.getStringExtra("buttonid"), request.getStringExtra("productname"), ""
        });
        return data;
    }
}
