/*
 * The main screen activity ties Android lifecycle events to shared app state. On each resume it
 * re-creates and opens the two database handles held in SystemTools, and on pause and stop it
 * closes them. Gallery and camera results go to the chat fragment. The back key switches the
 * ViewAnimator between its screens. odswiezwidok redraws the conversation list or the open chat
 * when a number arrives. The from_onNewIntent flag links onNewIntent to the onResume that follows
 * it, so a share intent is read only once.
 */
package fenratra.bramka.sms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.ads.AdView;

import fenratra.bramka.sms.classes.BramkaSMSClass;
import fenratra.bramka.sms.classes.ContextMenuClass;
import fenratra.bramka.sms.classes.MenuClass;
import fenratra.bramka.sms.classes.ProgressBarClass;
import fenratra.bramka.sms.classes.SMSReceiverClass;

public class BramkaSMSActivity extends KitKatMethods {
    private static final String LOG_TAG = "BramkaSMSActivity";
    /**
     * Set to "run" in onCreate and onResume and to "pause" in onPause; onStop leaves it unchanged.
     */
    public String appStatus;

    private AdView adView;
    /**
     * Set by onNewIntent and cleared at the end of onResume, which skips its own intent read while
     * the flag is true.
     */
    private boolean from_onNewIntent = false;

    @Override
    public void onDestroy() {
        // The ad view is destroyed only when one is set, and super.onDestroy always runs
        // afterwards.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intentNow) {
        super.onNewIntent(intentNow);

        Log.i(LOG_TAG, "onActivityResult intent received");
        try {
            // Any failure while reading the shared intent is only logged, so the flag below is set
            // either way.
            BramkaSMSClass.getintentShare(intentNow);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onActivityResult intent received error: " + e.getMessage());
        }
        // Android calls onResume after onNewIntent for a running activity, so this tells that
        // onResume the intent was already handled.
        from_onNewIntent = true;
    }

    @Override
    protected void onActivityResult(int requestCodeProxy, int resultCode, Intent data) {
        super.onActivityResult(requestCodeProxy, resultCode, data);

        // Keeps only the low 12 bits, so a code offset by a multiple of 4096, as the support
        // library does for fragment-started requests, still matches the SMSChat constants; for
        // example 65536 + 1 gives 1.
        int requestCode = requestCodeProxy % 4096;
        Log.i(LOG_TAG, "onActivityResult " + requestCode + " " + resultCode);

        // Both result branches below use this fragment without a null check, so the layout must
        // contain chatFragment.
        SMSChat chatFragment = (SMSChat) this.getSupportFragmentManager().
                findFragmentById(R.id.chatFragment);

        // A gallery pick needs non-null data, because the picture path is read from the returned
        // intent.
        if ((requestCode == SMSChat.RESULT_LOAD_IMAGE) && (resultCode == RESULT_OK) && (data != null)) {
            Log.i(LOG_TAG, "onActivityResult RESULT_LOAD_IMAGE");
            String picturePath = imageCamera.getImagePickerDataPath(data, getContentResolver());

            chatFragment.changeImageCameraButton(picturePath);
        } else if ((requestCode == SMSChat.CAMERA_REQUEST) && (resultCode == RESULT_OK)) {
            Log.i(LOG_TAG, "onActivityResult CAMERA_REQUEST");

            // The camera may return no intent or no extras; the small "data" bitmap is kept only
            // as a fallback.
            Bitmap photo = null;
            if (data != null && data.getExtras() != null) {
                photo = (Bitmap) data.getExtras().get("data");
            }

            String picturePathTemp = SMSChat.getOutputMediaFileUri().getPath();
            long imageSize = imageCamera.fileSize(picturePathTemp);

            // A non-zero size means the camera wrote the full picture to the output file, which is
            // preferred; with size 0 the thumbnail is used, and with no thumbnail nothing changes.
            if (imageSize != 0) {
                Log.i(LOG_TAG, "onActivityResult CAMERA_REQUEST add size: " + imageSize + " " + picturePathTemp);
                chatFragment.changeImageCameraButton(picturePathTemp);
            } else {
                if (photo != null) {
                    Log.i(LOG_TAG, "onActivityResult CAMERA_REQUEST size: " + photo.getWidth() + "x" + photo.getHeight());
                    chatFragment.changeImageCameraButtonFoto(photo);
                } else {
                    Log.i(LOG_TAG, "onActivityResult CAMERA_REQUEST photo null");
                }
            }
        } else {
            // Cancelled results and unknown request codes are only logged.
            Log.i(LOG_TAG, "onActivityResult: RESULT_OK:" + RESULT_OK);
            if (data == null) {
                Log.i(LOG_TAG, "onActivityResult: data NULL");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        appStatus = "pause";
        // Databases are closed on pause and again on stop; the second close hits the same handles,
        // and appClose swallows any exception.
        appClose();
    }

    @Override
    protected void onStop() {
        super.onStop();
        appClose();
    }

    /**
     * close the databases
     */
    public void appClose() {
        // Exceptions are swallowed so a failing close can never break a lifecycle callback; the
        // static fields keep their old objects after closing.
        try {
            if (SystemTools.operatorzy != null) {
                SystemTools.operatorzy.close();
            }
            if (SystemTools.raportydb != null) {
                SystemTools.raportydb.close();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs first so the code below, including getintentShare, works with this activity
        // instance.
        BramkaSMSClass.init(this);
        appStatus = "run";
        ProgressBarClass.usageUpdate();

        // redraw display...
        ViewAnimator bodyFliper = (ViewAnimator) this.findViewById(R.id.bodyFliper);
        // Child 0 hides the message keyboard, while child 1 (the open chat) gets focus on the
        // message field.
        if (bodyFliper.getDisplayedChild() == 0) {
            SMSChat chatFragment = (SMSChat) this.getSupportFragmentManager().
                    findFragmentById(R.id.chatFragment);
            chatFragment.hideTrescKeyboard();
        }
        if (bodyFliper.getDisplayedChild() == 1) {
            SMSChat chatFragment = (SMSChat) this.getSupportFragmentManager().
                    findFragmentById(R.id.chatFragment);
            chatFragment.setTrescFocus();
        }
        // A failure in kitkatSMS is printed and does not stop the rest of the resume.
        if (kitkat) {
            try {
                kitkatSMS(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i(LOG_TAG, "onResume(): " + bodyFliper.getDisplayedChild());

        // Old handles are closed before being replaced, so repeated resumes do not leave earlier
        // connections open; new ones are then built from bs and opened.
        appClose(); // close first
        SystemTools.operatorzy = new DBOperatorzy(bs);
        SystemTools.operatorzy.open();
        SystemTools.raportydb = new DBRaporty(bs);
        SystemTools.raportydb.open();
        DBRaporty.setBs(bs);

        // an intent delivered through onNewIntent was already handled there
        if (!from_onNewIntent) {
            BramkaSMSClass.getintentShare();
        }
        // Cleared so the next resume without a new intent reads the intent again.
        from_onNewIntent = false;
    }

    /**
     * key trap
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, any progress dialog is dismissed and the home icon reset before the screen is
        // chosen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(this.getClass().getName(), "back button pressed");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            ImageButton homeButton = (ImageButton) findViewById(R.id.homeButton);
            homeButton.setImageDrawable(getResources().getDrawable(R.drawable.home));
            ViewAnimator bodyFliper = (ViewAnimator) this.findViewById(R.id.bodyFliper);
            // Children 0 and 6 are top-level screens: back either moves the task to the background
            // when minimalizuj is "t", or unregisters the SMS receiver and finishes.
            if ((bodyFliper.getDisplayedChild() == 0) || (bodyFliper.getDisplayedChild() == 6)) {
                if (SystemTools.minimalizuj.contentEquals("t")) {
                    this.moveTaskToBack(true);
                } else { //po prostu wychodzimy z aplikacji
                    SMSReceiverClass.unregister();
                    this.finish();
                }

            } else {
                // From any other screen, back returns to child 6 in simple-chat mode or child 0
                // otherwise, refreshes the conversation list and restores the list headers.
                if (simplechat.contentEquals("t"))
                    bodyFliper.setDisplayedChild(6);
                else bodyFliper.setDisplayedChild(0);

                Konwersacja konwersacjaFragment = (Konwersacja) this.getSupportFragmentManager().
                        findFragmentById(R.id.konwersacjaFragment);
                konwersacjaFragment.refreshKonwersacja(false);
                LinearLayout titleHeader = (LinearLayout) findViewById(R.id.titleHeader);
                titleHeader.setVisibility(View.VISIBLE);
                ImageButton callButton = (ImageButton) findViewById(R.id.callButton);
                callButton.setVisibility(View.GONE);
                ImageButton newSMSheader = (ImageButton) findViewById(R.id.newSMSheader);
                newSMSheader.setVisibility(View.VISIBLE);
                LinearLayout numerHeader = (LinearLayout) findViewById(R.id.numerHeader);
                numerHeader.setVisibility(View.GONE);

            }
        }
        // Returns false for every key, so no key is reported as consumed, and super.onKeyDown is
        // never called.
        return false;
    }

    /**
     * generate context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ContextMenuClass.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The helper handles the item, then the superclass result is returned.
        ContextMenuClass.onContextItemSelected(item);
        return super.onContextItemSelected(item);
    }

    public void appendTrescText(String wiadomosc) {
        SMSChat chat = (SMSChat) this.getSupportFragmentManager().
                findFragmentById(R.id.chatFragment);
        chat.appendTrescText(wiadomosc);
    }

    public void odswiezwidok(String pokaznumer) {
        Log.i(LOG_TAG, "odswiezwidok: " + pokaznumer);

        ViewAnimator bodyFliper = (ViewAnimator) this.findViewById(R.id.bodyFliper);
        String from = pokaznumer;

        // Keeps the last nine digits: 12 characters lose 3, for example "+48123456789" becomes
        // "123456789"; 11 characters lose 2. A 12-character number is already 9 long by the second
        // check, so only one cut applies.
        if (from.length() == 12) {
            from = from.substring(3, 12);
        }
        if (from.length() == 11) {
            from = from.substring(2, 11);
        }

        // Only the visible screen is redrawn: child 0 refreshes the conversation list and child 1
        // may refresh the chat; other screens are untouched.
        int okno = bodyFliper.getDisplayedChild();
        if (okno == 0) {
            try {
                Konwersacja kon = (Konwersacja) this.getSupportFragmentManager().
                        findFragmentById(R.id.konwersacjaFragment);
                if (kon != null) {
                    kon.refreshKonwersacja(false);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "odswiezwidok");
            }
        }

        // An empty number never refreshes the open chat.
        if ((okno == 1) && !from.contentEquals("")) {
            SMSChat chat = (SMSChat) this.getSupportFragmentManager().
                    findFragmentById(R.id.chatFragment);
            EditText odbiorca = (EditText) findViewById(R.id.odbiorca);
            Log.i(LOG_TAG, "odswiezwidok otwarty odbiorca: " +
                    odbiorca.getText().toString() + " from " + from);

            // The chat is refreshed only when the recipient field ends with the trimmed number,
            // so a message from another sender does not redraw the open chat.
            if (odbiorca.getText().toString().endsWith(from) && (from != null) && (chat != null)) {
                chat.refreshChat(getThreadIdFromNumber(from), true, from);
            }
        }
    }

    public void initGUI() {
        TextView versionTextView = (TextView) findViewById(R.id.version);
        // Concatenation with "" turns ver into the displayed text.
        versionTextView.setText(ver + "");

        Ads ads = (Ads) this.getSupportFragmentManager().
                findFragmentById(R.id.adsFragment);
        ads.defaultAds();

        // Without a connection an alert is only shown, and setup continues.
        if (!isInternetConnection()) {
            alertbox("Problem...", "Brak połączenia z internetem!");
        }

        welcome();
    }

    public void welcome() {
        /**
         * display wellcome window if not stored
         */
        if (!getPersonalData("welcome").contentEquals("t")) {
            ViewAnimator bodyFliper = (ViewAnimator) this.findViewById(R.id.bodyFliper);
            bodyFliper.setDisplayedChild(5);

            Welcome welcome = (Welcome) getSupportFragmentManager().
                    findFragmentById(R.id.welcome);
            welcome.refresh();
            /**
             * set welcome in home_array button
             */
            ImageButton homeButton = (ImageButton) findViewById(R.id.homeButton);
            homeButton.setImageDrawable(getResources().getDrawable(R.drawable.home_array));
        }
        /**
         * check if show only message activity
         */
        else if (simplechat.contentEquals("t")) {
            ViewAnimator bodyFliper = (ViewAnimator) this.findViewById(R.id.bodyFliper);
            bodyFliper.setDisplayedChild(6);
        }
    }

    public void raportycheck() {
        // Runs only when reports are enabled, and needs raportydb to be open, as onResume leaves
        // it. The first element must be non-empty before szprawdzMd is called.
        if (SystemTools.raporty.contentEquals("t")) {
            String[] raportmd;
            raportmd = SystemTools.raportydb.czyJestCosDoSprawdzenia();
            if ((raportmd != null) && !raportmd[0].contentEquals("")) {
                SystemTools.raportydb.szprawdzMd(raportmd);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The meter is zeroed first, so each later checkpoint measures time from the start of
        // onCreate.
        SystemTools.executionTimeMeter_zero();
        SystemTools.executionTimeMeter("BramkaSMSActivity onCreate START...");

        super.onCreate(savedInstanceState);
        SystemTools.executionTimeMeter("BramkaSMSActivity onCreate super.onCreate");

        // Parameters are loaded before the layout and initGUI, which read values such as ver and
        // simplechat.
        initParameters(this);
        SystemTools.executionTimeMeter("BramkaSMSActivity onCreate initParameters");
        this.appStatus = "run";
        /**
         * setContenView for GUI
         */
        this.setContentView(R.layout.main);
        SystemTools.executionTimeMeter("BramkaSMSActivity onCreate setContentView");
        /**
         * --- init GUI updates ---
         * version,
         * ads,
         * connection check,
         * display welcome
         */
        initGUI();
        SystemTools.executionTimeMeter("BramkaSMSActivity onCreate initGUI");
        /**
         * --- SMS things
         */
        SMSReceiverClass.initSMSReceiver();
        SystemTools.executionTimeMeter("BramkaSMSActivity onCreate initSMSReceiver");
        SystemTools.executionTimeMeter("BramkaSMSActivity onCreate getintentShare");
        SystemTools.executionTimeMeter("BramkaSMSActivity onCreate billinginit");
        // End onCreate
        SystemTools.executionTimeMeter("BramkaSMSActivity onCreate DONE.");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ViewAnimator bodyFliper = (ViewAnimator) this.findViewById(R.id.bodyFliper);
        // Which menu items are prepared depends on the currently displayed ViewAnimator child.
        return MenuClass.onPrepareOptionsMenu(menu, bodyFliper);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuClass.generateMenu(item);
    }
}
