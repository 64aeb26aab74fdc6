/*
 * Final review step: it shows the gender, birth year, shooting purpose and genres stored in the
 * SurveyActivity. Its submit button turns these into numeric codes through the other steps'
 * tables, writes a camera-format log file to the application's log directory and sends it. On
 * completion it posts a message to PendingMessageHandler, which swaps in ClosingFragment. The
 * handler is paused from onPause to onResume and queues messages meanwhile, so the transaction is
 * committed only while the fragment is resumed. Survey codes are also passed to Analytics right
 * after the log is requested.
 */
package survey.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppLog;
import common.Analytics;
import app.util.CompleteListener;
import app.util.Logger;
import app.util.Utilities;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.survey.SurveyActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import jp.co.sellerex.olytools.AppLogInfo;
import jp.co.sellerex.olytools.CameraLog;
import jp.co.sellerex.olytools.EnvironmentInfo;

public class SummaryFragment extends Fragment
{
    private static final String TAG = Logger.class.getSimpleName();

    /**
     * Handler that holds messages arriving while paused and replays them in arrival order on
     * resume; being static, it keeps no reference to the fragment, only to the activity set in
     * onResume.
     */
    private static class PendingMessageHandler extends Handler {
        FragmentActivity fragmentActivity;

        /**
         * FIFO queue of message copies taken while paused.
         */
        Vector pendingMessages = new Vector();
        boolean paused = false;

        PendingMessageHandler() {}

        public final void pause() {
            paused = true;
        }

        public final void resume() {
            paused = false;
            // Each replayed message is sent again and reaches handleMessage through the looper, by
            // which time paused is false unless pause ran in between.
            while (pendingMessages.size() > 0) {
                Message message = (Message)pendingMessages.elementAt(0);
                pendingMessages.removeElementAt(0);
                sendMessage(message);
            }
        }

        public void setActivity(FragmentActivity activity)
        {
            fragmentActivity = activity;
        }

        @Override
        public void handleMessage(Message message) {
            if (paused) {
                // The copy is needed because the looper recycles the original Message once
                // handleMessage returns.
                Message cloned = new Message();
                cloned.copyFrom(message);
                pendingMessages.add(cloned);
            } else {
                switch (message.what) {
                    // what 1 means the log has been sent: the summary is replaced by the closing
                    // screen on the activity last set in onResume.
                    case 1:
                        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace( R.id.panel_content, ClosingFragment.newInstance() ).addToBackStack(null).commit();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /************************************/
    /* Variant                          */
    /************************************/
    private SurveyActivity surveyActivity = null;
    /**
     * Created with the fragment and, through Handler's no-argument constructor, bound to the
     * looper of the creating thread.
     */
    private PendingMessageHandler handler = new PendingMessageHandler();
    /************************************/
    /* Function                         */
    /************************************/
    public static SummaryFragment newInstance(){
        return new SummaryFragment();
    }

    /**
     * Turns stored row indices into label text: each index selects a string id from
     * getChoiceValues, and the labels are joined with newlines. E.g. [2, 4] gives the label of
     * values[2], a newline, then that of values[4]; an empty list gives an empty string.
     */
    private String describeGenres(List answers)
    {
        StringBuilder ret = new StringBuilder();

        int[] values = surveyActivity.getChoiceValues();
        for (Iterator i = answers.iterator(); i.hasNext(); ) {
            int index = (Integer) i.next();

            if (ret.length() > 0) ret.append("\n");

            ret.append(getResources().getString(values[index]));
        }

        return ret.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surveyActivity = (SurveyActivity)getActivity();
        return inflater.inflate( R.layout.fragment_summary, container, false );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        handler.pause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The activity is set before replay so queued messages use the current host.
        handler.setActivity(getActivity());
        handler.resume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /* Set selected choice texts */
        ((TextView)view.findViewById(R.id.summary_gender)).setText( GenderFragment.labelIds[surveyActivity.getFirstChoice()] );
        ((TextView)view.findViewById(R.id.summary_birth_year)).setText( String.valueOf( surveyActivity.getSecondChoice() ) );
        ((TextView)view.findViewById(R.id.summary_shooting_purpose)).setText( ShootingPurposeFragment.labelIds[surveyActivity.getSurveyType()] );
        ((TextView)view.findViewById(R.id.summary_genres)).setText( describeGenres( surveyActivity.getAnswers() ) );

        /* Set seekbar and button visibility */
        surveyActivity.setProgressVisibility(View.VISIBLE);
        // Next is hidden on this step; submission goes through the summary_disable_to_redisplay
        // button instead.
        surveyActivity.setNextButtonVisibility(View.GONE);
        surveyActivity.setHintVisibility(View.VISIBLE);
        surveyActivity.setSkipButtonVisibility(View.VISIBLE);

        /* Set listener */
        getActivity().findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip returns to the previous step without submitting.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
            }
        });

        getActivity().findViewById(R.id.summary_disable_to_redisplay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit, skip and back are disabled first, so the survey cannot be sent twice or
                // left while sending; only the submit button is re-enabled on the failure paths
                // below.
                getActivity().findViewById(R.id.summary_disable_to_redisplay).setEnabled(false);
                getActivity().findViewById(R.id.button_skip).setEnabled(false);
                ((SurveyActivity)getActivity()).setBackEnabled(false);

                /* Set redisplay flag */
                surveyActivity.getOiShareApplication().getPreferences().putBoolean( "is.RedisplaySurvey", true);

                /* Get data for App log */
                AppLogInfo appLogInfo = new AppLogInfo();

                // Converts row indices to codes: e.g. first choice 1 selects labelIds[1],
                // survey_gender_female, whose genderValues code is 2. The purpose goes through
                // ShootingPurposeFragment's tables the same way.
                appLogInfo.setGender( (Integer) GenderFragment.genderValues.get( GenderFragment.labelIds[surveyActivity.getFirstChoice()] ) );
                appLogInfo.setBirthYear( surveyActivity.getSecondChoice() );
                appLogInfo.setShootingPurpose( (Integer) ShootingPurposeFragment.purposeValues.get( ShootingPurposeFragment.labelIds[surveyActivity.getSurveyType()] ) );

                // Each genre index goes through getChoiceValues to a string id and then through
                // genreValues to its code; e.g. an index whose id is survey_choice_other adds 63.
                int[] genreIds = surveyActivity.getChoiceValues();
                for (Iterator i = surveyActivity.getAnswers().iterator(); i.hasNext(); ) {
                    int index = (Integer)i.next();
                    appLogInfo.addShootingGenre((Integer) GenreFragment.genreValues.get(genreIds[index]));
                }

                /* Get pairing data */
                ArrayList<String> pairedCameras = new ArrayList();
                // Fills pairedCameras from the string list stored under NameOfTheConnectedCamera
                // before it is handed to the environment info.
                surveyActivity.getOiShareApplication().getPreferences().getStringList("NameOfTheConnectedCamera", pairedCameras);

                /* Get data for camera log */
                /* Get Environment Inof */
                EnvironmentInfo environmentInfo = new EnvironmentInfo();
                environmentInfo.copyCameraList(pairedCameras);

                final CameraLog cameraLog = new CameraLog(getContext(), "product");
                cameraLog.makeAppLogData(
                        environmentInfo,
                        appLogInfo,
                        new CameraLog.CameraLogListener() {
                            @Override
                            public void onComplete(int result, byte[] data) {
                                // result 0 means data holds the built log, which is written to a
                                // file and sent. -1 re-enables submit so the user can retry, and
                                // other values do nothing.
                                switch (result) {
                                    case 0:
                                        /* Get file name */
                                        String logFileName = buildFileName(cameraLog);
                                        // The file goes in the application's camera log directory,
                                        // named from the log's header time and the device id.
                                        String filePath = ((OIShareApplication) getContext().getApplicationContext()).getCamLogDir() + "/" + logFileName;

                                        /* Create file */
                                        try (FileOutputStream fos = new FileOutputStream(filePath)) {
                                            fos.write(data);
                                            fos.flush();
                                        }
                                        catch (IOException ioe) {
                                            ioe.printStackTrace();
                                            // A failed write re-enables submit and skips sending.
                                            getActivity().findViewById(R.id.summary_disable_to_redisplay).setEnabled(true);
                                            return;
                                        }

                                        /* Send log */
                                        ((OIShareApplication)getActivity().getApplication()).sendApplicationLog(filePath, new CompleteListener() {
                                            @Override
                                            public void onComplete(int result, byte[] data) {
                                                Message message = Message.obtain();
                                                message.what = 1;

                                                // The message goes through the pausable handler, so
                                                // if the fragment is paused, the closing screen
                                                // waits until onResume.
                                                handler.sendMessage(message);
                                            }
                                        });
                                        break;

                                    case -1:
                                        AppLog.debugIfLoggable(TAG, "ファイル作成でエラーが発生しました。");
                                        getActivity().findViewById(R.id.summary_disable_to_redisplay).setEnabled(true);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });

                /* Get Survey data */
                int gender = appLogInfo.getGender();
                // These are read back from appLogInfo, so analytics gets the same codes as the
                // log. This runs right after makeAppLogData returns, not from its callback.
                int birth = appLogInfo.getBirthYear();
                int purpose = appLogInfo.getShootingPurpose();

                int genreCount = appLogInfo.getShootingGenreCount();
                // Three slots, with -1 for unused ones; the loop relies on the genre count being
                // at most three, which GenreAdapter's cap keeps.
                int[] genres = {-1, -1, -1};
                for (int i = 0; i < genreCount; i++) {
                    genres[i] = appLogInfo.getShootingGenre(i);
                }

                /* Do analysis */
                Analytics.getInstance(getContext()).setSurveyInfo(gender, birth, purpose, genres[0], genres[1], genres[2]);
            }
        });
    }

    private String buildFileName(CameraLog cameraLog)
    {
        StringBuilder buf = new StringBuilder();

        // GMT and Locale.US make the millisecond timestamp independent of the device's zone and
        // language settings; the pattern yields an 8-digit date, an underscore and a 9-digit time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
        dateFormat.setTimeZone( TimeZone.getTimeZone("gmt") );
        buf.append( dateFormat.format(new Date( cameraLog.getHeaderTime() ) ) );

        buf.append("_App_OIS");

        // デバイスID
        Context context = getContext();
        String id = CameraLog.class.getSimpleName();
        // The device id is read from the shared preferences named CameraLog under the key
        // CameraLog.DeviceId. A missing or empty id adds nothing, giving <timestamp>_App_OIS;
        // otherwise the name is <timestamp>_App_OIS_<id>.
        SharedPreferences pref = context.getSharedPreferences(id, Context.MODE_PRIVATE);
        String devId = pref.getString(id + ".DeviceId", null);
        String tag = "";
        if (! Utilities.isEmpty(devId)) {
            tag = "_" + devId;
        }
        buf.append(tag);

        return buf.toString();
    }
}
