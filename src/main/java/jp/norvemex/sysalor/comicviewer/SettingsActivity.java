/*
 * Provides the viewer's settings screen, which shows the open book's details and edits the shared
 * mUserSettings through listeners that write each change into that object as it happens. onCreate
 * locks the screen to its current orientation, copies book details from the application's
 * YPubManager into static fields that onResume then shows, and binds every control to its setting.
 * Settings reach storage through saveSettings, which runs on an orientation change, a direction
 * switch or the back key. The log button starts SendLogTask on a pool thread; the task mails
 * system data plus the log file and then restores the button through the static views.
 */
package jp.norvemex.sysalor.comicviewer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import jp.co.yahoo.android.common.Base64;
import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.controls.PageSeekBar;
import jp.norvemex.sysalor.comicviewer.model.YPubManager;
import jp.norvemex.sysalor.comicviewer.util.Const;
import jp.norvemex.sysalor.comicviewer.util.Utility;
import jp.norvemex.sysalor.model.UserSettings;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Viewer settings screen.
 */
public class SettingsActivity extends BaseActivity implements OnClickListener {
    private CheckBox mAutoSpeed_checkBox;
    private PageSeekBar mBrightness;
    /**
     * Unit suffix from resources that follows the auto-play speed number in its label, both at
     * setup and on every seek-bar change.
     */
    private String autotext;
    private RadioGroup radioGroup;
    // Title
    private TextView mBookCaption;
    // Author
    private TextView mBookCaption1;
    // Page count
    private TextView mBookCaption2;
    // File size
    private TextView mBookCaption3;

    private TextView mBookCopyRight;
    private TextView mBookVersion;

    private ToggleButton mBtnLeftward;
    /**
     * Static so that the static setSendologButtonNormal can reach them from the finished task;
     * each onCreate replaces them with the newest instance's views.
     */
    static private Button mBtnSendlog;
    static private ProgressBar mProgressBar;
    private TextView mPageDirectionLabel;
    private TextView mAutoSpeed_value;
    private PageSeekBar mAutoSpeed;
    private TextView mStartPageLabel;
    private YPubManager mYPubManager;

    /**
     * Static book details outlive the activity; they change only when content info is present, so
     * otherwise they keep an earlier instance's values or stay null.
     */
    static private String Title;
    static private String Author;
    static private String AllPage;
    static private String FileSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_settings);

        // getRotation returns the Surface.ROTATION_* constants, so 2 and 3 are the 180 and 270
        // degree turns.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        // Device is turned upside down
        if (rotation == 2 || rotation == 3) {
            // Only ever set to true here; a rotation of 0 or 1 leaves the field at whatever value
            // it already had.
            katamuki = true;
        }

        // Lock the screen to the current orientation
        switch (getResources().getConfiguration().orientation) {
        // Together with katamuki, picks the plain or reversed form of the current orientation so
        // the screen stays where it is while this activity is open.
        case Configuration.ORIENTATION_LANDSCAPE:
            if (katamuki) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            break;
        case Configuration.ORIENTATION_PORTRAIT:
            if (katamuki) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            break;
        // Any other configuration value leaves rotation to the user's system setting.
        default:
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            break;
        }

        // Title
        mBookCaption = (TextView)findViewById(R.id.Setting_BookCaption);
        // Author
        mBookCaption1 = (TextView)findViewById(R.id.Setting_BookCaption1);
        // Page count
        mBookCaption2 = (TextView)findViewById(R.id.Setting_BookCaption2);
        // File size
        mBookCaption3 = (TextView)findViewById(R.id.Setting_BookCaption3);

        mBookCopyRight = (TextView)findViewById(R.id.Info_dialog_setting_CopyRight);
        mBookCopyRight.setText(getString(R.string.viewer_view_copyright));
        mBookVersion = (TextView)findViewById(R.id.Info_dialog_setting_versiontext);
        mBookVersion.setText(MainApplication.getVersiontext());

        MainApplication mMainApplication = ((MainApplication)getApplication());
        mYPubManager = MainApplication.getYPubManager();

        // Both the manager and its content info must exist before any of the four static strings
        // is rebuilt.
        if ((null != mYPubManager) && (null != mYPubManager.mYPubContentInfo)) {
            Title = mYPubManager.mYPubContentInfo.getTitel();
            Author = mYPubManager.mYPubContentInfo.getAuthor();
            // Each line is a prefix resource, the value, then a unit resource, e.g. prefix + 120 +
            // unit.
            AllPage = getString(R.string.viewer_Info_dialog_setting_contents_allpage)
                    + mYPubManager.mYPubContentInfo.getPageCount()
                    + getString(R.string.viewer_Info_dialog_setting_contents_allpagetani);
            FileSize = getString(R.string.viewer_Info_dialog_setting_contents_filesize)
                    + mYPubManager.getmYPubFilesize() + getString(R.string.viewer_Info_dialog_setting_contents_filesizetani);
        }
        // Auto-play speed
        autotext = getString(R.string.viewer_Info_dialog_setting_autshousaitani);
        mAutoSpeed = (PageSeekBar)findViewById(R.id.Setting_AutoSpeed);
        mAutoSpeed.setShowToolTip(false);
        // The listener is attached after this call, so setting the stored speed does not trigger a
        // write back.
        mAutoSpeed.setProgress(mUserSettings.AutoSpeed);
        mAutoSpeed_value = (TextView)findViewById(R.id.Setting_usersetteing_speed);
        mAutoSpeed_value.setText((Integer.toString(mUserSettings.AutoSpeed) + autotext));
        // Every change, whether from the user or from code, is copied into mUserSettings.AutoSpeed
        // and the label at once; storage is written only by a later saveSettings.
        mAutoSpeed.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mUserSettings.AutoSpeed = progress;
                mAutoSpeed_value.setText((Integer.toString(mUserSettings.AutoSpeed) + autotext));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mAutoSpeed_checkBox = (CheckBox)findViewById(R.id.checkboxSetting_AutoSpeed);
        // The label is chosen from the checked state the same way here and in the click handler,
        // so it stays consistent with the box.
        mAutoSpeed_checkBox.setChecked(mUserSettings.AutoSpeed_Option);
        if (mAutoSpeed_checkBox.isChecked()) {
            mAutoSpeed_checkBox.setText(getString(R.string.viewer_AutoSpeed_Option_false));
        } else {
            mAutoSpeed_checkBox.setText(getString(R.string.viewer_AutoSpeed_Option_true));
        }
        mAutoSpeed_checkBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                mUserSettings.AutoSpeed_Option = cb.isChecked();
                if (mUserSettings.AutoSpeed_Option) {
                    cb.setText(getString(R.string.viewer_AutoSpeed_Option_false));
                } else {
                    cb.setText(getString(R.string.viewer_AutoSpeed_Option_true));
                }

            }
        });

        // Screen brightness
        mBrightness = (PageSeekBar)findViewById(R.id.Setting_Brightness);

        mBrightness.setShowToolTip(false);
        // A starting position that is set before the listener exists; setUserSettings at the end
        // of onCreate moves it to the saved Brightness.
        mBrightness.setProgress(40);
        mBrightness.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Shifts the 0-based progress by 10 and scales it to the window's 0 to 1 range,
                // e.g. progress 40 gives (40 + 10) / 100 = 0.5, so progress 0 still leaves 0.1.
                lp.screenBrightness = (progress + 10) / 100.0f;
                getWindow().setAttributes(lp);

                // The raw progress is stored, not the scaled window value.
                mUserSettings.Brightness = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Send log file
        mProgressBar = (ProgressBar)findViewById(R.id.Info_dialog_SendLogFileprogressBar1);
        mBtnSendlog = (Button)findViewById(R.id.Info_dialog_SendLogFile);

        mBtnSendlog.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Sending is allowed only once per interval
                long time = mUserSettings.getSetting_SendLogfile(((MainApplication)getApplication()).getContext()) + INTERVALTIME;
                long Timestamp = System.currentTimeMillis();
                // Example: last send at T and now T + 600000 ms; the limit is T + 3600000, so the
                // send is refused with 50 minutes remaining.
                if (Timestamp < time) {
                    // Show the time remaining until the next send is allowed
                    String diffTime = DurationFormatUtils.formatPeriod(Timestamp, time, "mm\u5206ss\u79d2");
                    Toast
                            .makeText(
                                    SettingsActivity.this,
                                    String
                                            .format(
                                                    getString(R.string.viewer_Info_dialog_SendLogFile_Alart), diffTime),
                                    Toast.LENGTH_SHORT).show();
                } else {
                    // Hiding the button keeps a second tap from starting another send while one is
                    // running; onPostExecute shows it again.
                    mBtnSendlog.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    // The thread-pool executor runs the task without waiting behind other
                    // AsyncTasks on the default serial executor.
                    new SendLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        });

        mPageDirectionLabel = (TextView)findViewById(R.id.Setting_PageDirectionLabel);
        mBtnLeftward = (ToggleButton)findViewById(R.id.Setting_Btn_Leftward);
        // Checked means right to left: with no manager, or any direction other than "ltr" in any
        // case, including null, the toggle starts checked.
        mBtnLeftward.setChecked(null == mYPubManager || !"ltr".equalsIgnoreCase(mYPubManager.getPageProgressionDirection()));
        mStartPageLabel = (TextView)findViewById(R.id.Setting_StartPageLabel);
        Button btn_reset = (Button)findViewById(R.id.Setting_Default);
        btn_reset.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Replaces the settings object with fresh defaults; setUserSettings only moves the
                // brightness bar, and nothing is saved until a later saveSettings.
                mUserSettings = new UserSettings();
                setUserSettings();
            }
        });
        // Orientation setting
        radioGroup = (RadioGroup)findViewById(R.id.rg_wb);
        // Any stored value other than portrait or landscape selects Option2.
        switch (mUserSettings.Orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            radioGroup.check(R.id.Option0);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            radioGroup.check(R.id.Option1);
            break;
        default:
            radioGroup.check(R.id.Option2);
            break;
        }

        // Registered after the initial check, so only later user choices reach this listener.
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.Option0:
                    mUserSettings.Orientation = Configuration.ORIENTATION_PORTRAIT;
                    break;
                case R.id.Option1:
                    mUserSettings.Orientation = Configuration.ORIENTATION_LANDSCAPE;
                    break;
                default:
                    mUserSettings.Orientation = Configuration.ORIENTATION_UNDEFINED;
                    break;
                }
                // Orientation changes are saved at once, unlike the seek bars and check box.
                mUserSettings.saveSettings(((MainApplication)getApplication()));
            }
        });

        // Shown here, though SwitchPageDirection hides the group whenever left to right is chosen.
        radioGroup.setVisibility(View.VISIBLE);

        // Runs after the brightness listener is registered, so the stored brightness can go
        // through the same path that sets the window value.
        setUserSettings();
    }

    @Override
    public void onMainServiceConnected() {
        super.onMainServiceConnected();
        // changeBrightness is called both here and in onResume, so it runs whichever of the two
        // events comes last.
        changeBrightness();
    }

    @Override
    public void onResume() {
        super.onResume();
        changeBrightness();
        // onResume runs after onRestoreInstanceState, so these static values replace any restored
        // caption text.
        mBookCaption.setText(Title);
        mBookCaption1.setText(Author);
        mBookCaption2.setText(AllPage);
        mBookCaption3.setText(FileSize);
    }

    /**
     * Does nothing; each control registers its own anonymous listener.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Shrink the labels when they wrap onto more than one line
        if (mPageDirectionLabel.getLineCount() != 1) {
            // Line counts are known only after layout, which is why the check waits for window
            // focus; setTextSize takes sp units, and a count of 0 also triggers the shrink.
            mPageDirectionLabel.setTextSize(13);
        }
        if (mStartPageLabel.getLineCount() != 1) {
            mStartPageLabel.setTextSize(14);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones read back in onRestoreInstanceState.
        outState.putString("mBookCaption", mBookCaption.getText().toString());
        outState.putString("mBookCaption1", mBookCaption1.getText().toString());
        outState.putString("mBookCaption2", mBookCaption2.getText().toString());
        outState.putString("mBookCaption3", mBookCaption3.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // getString returns null for a missing key, and setText(null) shows empty text.
        mBookCaption.setText(savedInstanceState.getString("mBookCaption"));
        mBookCaption1.setText(savedInstanceState.getString("mBookCaption1"));
        mBookCaption2.setText(savedInstanceState.getString("mBookCaption2"));
        mBookCaption3.setText(savedInstanceState.getString("mBookCaption3"));
    }

    /**
     * Switches the page progression direction.
     * @param v the toggle button that was pressed
     */
    public void SwitchPageDirection(View v) {
        // Both branches dereference mYPubManager, so a manager must be loaded before the toggle is
        // used.
        ToggleButton mBtn = (ToggleButton)v;
        int startPage = 0;

        // Only the leftward toggle in its checked state selects right to left; any other view or
        // state falls to left to right.
        if (mBtn.getId() == R.id.Setting_Btn_Leftward && mBtn.isChecked()) {
            // Right to left
            mBtnLeftward.setChecked(true);

            // The page is mirrored against the view count, e.g. 100 views with current page 30
            // gives start page 70.
            startPage = ViewerMainActivity.getNUM_AWESOME_VIEWS() - mYPubManager.getCurrentPageNo();
            mYPubManager.setPageProgressionDirection("rtl");
            switch (3) {
            case 0:
                radioGroup.setVisibility(View.VISIBLE);
                break;
            case 1:
                radioGroup.setVisibility(View.GONE);

                break;
            case 2:
                radioGroup.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }

        } else {
            // Left to right
            mBtnLeftward.setChecked(false);

            mYPubManager.setPageProgressionDirection("ltr");

            // Moves from a 1-based page number to a 0-based start, e.g. page 30 gives 29.
            startPage = mYPubManager.getCurrentPageNo() - 1;
            radioGroup.setVisibility(View.GONE);
        }

        // The viewer is told to rebuild from the computed start page before the settings are
        // written.
        ViewerMainActivity.dataSetChanged(startPage);
        mUserSettings.saveSettings(((MainApplication)getApplication()));

    }

    /**
     * Applies the user settings to the controls.
     */
    private void setUserSettings() {
        // Brightness is the only control this method sets from mUserSettings.
        mBrightness.setProgress(mUserSettings.Brightness);
    }

    // System info followed by the encrypted application data
    private String setsysdata(MainApplication mMainApplication) {
        // Returns the device text followed by the encoded block; if anything throws, it returns
        // null because sysdata is assigned only as the final step.
        String sysdata = null;
        String sysdata1 = null;

        try {
            String sysinfo = setsysdata();
            byte[] enc = null;

            // Seven values, each followed by a comma, so the plaintext ends with a trailing comma.
            String data = MainApplication.getViewermodeimj() + "," + MainApplication.getMcmuserid() + ","
                    + MainApplication.getMcmuseridurl() + "," + MainApplication.getCkey() + "," + MainApplication.getCiv() + ","
                    + MainApplication.getUkey() + "," + MainApplication.getUiv() + ",";
            // The encrypted bytes are Base64-encoded so they can sit in the text body of the mail.
            enc = Utility.cryptAes(true, Const.getCommonXmlIV(), Const.getCommonXmlKey(), data.getBytes("UTF-8"));
            sysdata1 = new String(Base64.encodeBytes(enc));
            // If setsysdata() returned null, string concatenation puts the literal text null in
            // front.
            sysdata = sysinfo + sysdata1;

        } catch (Exception ex) {
            return sysdata;
        }

        return sysdata;
    }

    // Device and display information for the log mail
    private String setsysdata() {
        String sysdata = null;
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            String densityDpi = null;
            // Only high, medium and low densities get a name; any other densityDpi leaves this
            // null, which then prints as null.
            switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                densityDpi = "DisplayMetrics.DENSITY_HIGH";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityDpi = "DisplayMetrics.DENSITY_MEDIUM";
                break;
            case DisplayMetrics.DENSITY_LOW:
                densityDpi = "DisplayMetrics.DENSITY_LOW";
                break;
            default:
                break;
            }

            Runtime rt = Runtime.getRuntime();
            final String BRAND = Build.BRAND;
            final String MANUFACTURER = Build.MANUFACTURER;
            final String MODEL = Build.MODEL;
            final String RELEASE = Build.VERSION.RELEASE;
            // Byte counts become kilobytes by integer division, e.g. 268435456 bytes gives 262144
            // KB.
            final int totalMem = (int)(rt.totalMemory() / 1024);
            final int freeMem = (int)(rt.freeMemory() / 1024);
            final int useMem = (int)((rt.totalMemory() - rt.freeMemory()) / 1024);
            final int maxMem = (int)(rt.maxMemory() / 1024);
            final float density = dm.density;
            final int persent = dm.densityDpi;
            final float scale = dm.scaledDensity;
            final int widthPixels = dm.widthPixels;
            final int heightPixels = dm.heightPixels;
            final float xdpi = dm.xdpi;
            final float ydpi = dm.ydpi;
            int lunchmode = MainApplication.getViewermodeimj();
            String rootpath = MainApplication.getRootPathimj();
            MainApplication mMainApplication = ((MainApplication)getApplication());
            // Any exception while building this text is swallowed, and the method then returns
            // null.
            sysdata = "---sysntem info---\n" + " BRAND : " + BRAND + "\n" + " MANUFACTURER : " + MANUFACTURER + "\n"
                    + " MODEL : " + MODEL + "\n" + " VERSION.RELEASE : " + RELEASE + "\n" + " totalMemory[KB] = "
                    + totalMem + "\n" + " freeMemory [KB] = " + freeMem + "\n" + " usedMemory [KB] = " + useMem
                    + "\n" + " maxMemory  [KB] = " + maxMem + "\n" + "\n" + " ---display info---" + "\n" + " density : "
                    + density + "\n" + " densityDpi : " + persent + "\n" + " scaledDensity : " + scale + "\n"
                    + " widthPixels : " + widthPixels + "\n" + " heightPixels : " + heightPixels + "\n" + " xdpi : "
                    + xdpi + "\n" + " ydpi : " + ydpi + "\n" + " densityDpi : " + densityDpi + "\n" + " lunchmode = "
                    + lunchmode + "\n" + " rootPath = " + rootpath + "\n" + " contents id = "
                    + MainApplication.getContentsId() + "\n" + " contents version = "
                    + MainApplication.getContentsversion() + "\n" + " next contents id = "
                    + MainApplication.getNextgoodsurldata() + "\n" + "\n" + "  ";

        } catch (Exception ex) {
        }
        return sysdata;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key saves the settings and closes the screen
        boolean result = false;
        // Only the first key-down of the back key is handled here; repeats, key-ups and other keys
        // go to the normal dispatch.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getRepeatCount() == 0)) {
            // Settings are saved before finish so changes made with the seek bars and check box
            // are written to storage.
            mUserSettings.saveSettings((MainApplication)getApplication());
            SettingsActivity.this.finish();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Minimum interval between log submissions [ms].
     */
    private static final int INTERVALTIME = 3600000;

    /**
     * Called from onPostExecute whether or not the send succeeded, reversing the swap made in the
     * click handler.
     */
    protected static void setSendologButtonNormal() {
        mBtnSendlog.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Mails the log file together with system information.
     */
    class SendLogTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Builds an SMTP session with authentication and STARTTLS, sends the mail and reports
            // success as true or any exception as false.
            Properties properties = new Properties();

            // SMTP server (the system property bookshelf.smtp, "host:port", if it is set)
            String[] smtp = System.getProperty("bookshelf.smtp", "smtp.gmail.com:587").split(":");
            // The host and port come from the part before and after the first colon of the
            // "host:port" text.
            properties.put("mail.smtp.host", smtp[0]);
            properties.put("mail.smtp.port", smtp[1]);
            properties.put("mail.smtp.auth", "true");
            properties.put("mail.smtp.starttls.enable", "true");
            final Session session = Session.getInstance(properties);
            final MimeMessage message = new MimeMessage(session);
            try {
                long nowTime = System.currentTimeMillis();
                Date dateNow = new Date(nowTime);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH:mm:ss");
                message.setFrom(new InternetAddress("viewer-log@mail.example"));
                message.setRecipient(Message.RecipientType.TO, new InternetAddress("viewer-log@mail.example"));
                // This plain body is a placeholder; setContent with the multipart below replaces
                // it.
                message.setContent("body", "text/plain; utf-8");
                message.setHeader("Content-Transfer-Encoding", "7bit");
                message.setSubject("[" + formatter.format(dateNow) + "] User send error log file.");
                MimeBodyPart bodyPart = new MimeBodyPart();
                // The first part carries the device and encoded data text in the ISO-2022-JP
                // charset.
                bodyPart.setText(setsysdata((MainApplication)getApplication()), "ISO-2022-JP");
                MimeBodyPart attachBody = new MimeBodyPart();
                FileDataSource fds = new FileDataSource(Const.getLogFile());
                attachBody.setDataHandler(new DataHandler(fds));
                // encodeWord MIME-encodes the file name so characters outside ASCII survive in the
                // header.
                attachBody.setFileName(MimeUtility.encodeWord(fds.getName()));
                Multipart mimeMultipart = new MimeMultipart();
                mimeMultipart.addBodyPart(bodyPart);
                mimeMultipart.addBodyPart(attachBody);
                message.setContent(mimeMultipart);

                // Connecting with a user name and password follows the mail.smtp.auth setting made
                // above.
                final Transport transport = session.getTransport("smtp");

                transport.connect("viewer-log@mail.example", "YOUR_SMTP_PASSWORD");

                // close runs only when the send succeeds; an exception goes straight to the catch.
                transport.sendMessage(message, message.getAllRecipients());
                transport.close();

            } catch (Exception e) {
                // Any failure, from the log file to the connection, ends in false and the failure
                // toast.
                e.printStackTrace();
                return false;
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; only a successful send records the time that the click
            // handler adds INTERVALTIME to.
            if (result) {
                // Remember the send time for the interval check
                mUserSettings.setSetting_SendLogfile(((MainApplication)getApplication()).getContext());
                Toast.makeText(((MainApplication)getApplication()).getContext(),
                        ((MainApplication)getApplication()).getString(R.string.viewer_Info_dialog_SendLogFile_kekka_success),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(((MainApplication)getApplication()).getContext(),
                        ((MainApplication)getApplication()).getString(R.string.viewer_Info_dialog_SendLogFile_kekka_hg),
                        Toast.LENGTH_SHORT).show();
            }

            // Uses the static views, so it restores the button of the most recently created
            // settings screen.
            setSendologButtonNormal();
        }
    }

}
