/*
 * Lists saved recordings, each a .txt and .wav pair under AudioRecorder on external storage, with
 * a duration, a modified date and a name. A background scan fills fInfo and countOfFiles while a
 * progress dialog blocks the screen. Tapping a row parses its .txt into tones in objects and opens
 * a recording fragment. sendDataObject then pushes those tones into that fragment and dismisses
 * the dialog. Long-press or the swipe menu deletes a pair after confirmation.
 */
package translator.music.olgo.musictranslator;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentShowFiles extends Fragment {
    Button btnCancel, btnExport;
    TextView tvPickFile, tvBuy;
    SwipeMenuListView lvShowFiles;
    AdapterFileNames adapter;
    /**
     * Row positions from the list index straight into this list, so it must stay in step with the
     * adapter built from it.
     */
    ArrayList<FilesInfo> fInfo;
    ProgressDialog pd;
    /**
     * Base name of the last tapped recording. It is used to open its .txt and .wav files and
     * becomes the header once loaded.
     */
    String lastClickedName;
    /**
     * Count of .txt recordings found, shown in the header as "PICK FILE - n/3". The scan adds to
     * it and each successful delete subtracts one.
     */
    int countOfFiles = 0;
    RelativeLayout rlCancel, rlExport;
    /**
     * Tones from the last tapped file, cleared and refilled on every tap.
     */
    ArrayList<TonesObject> objects = new ArrayList<>();

    public static FragmentSetRecording newInstance(){
        return new FragmentSetRecording();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.show_files_layout, container, false);
        // This non-cancelable dialog stays up until the scan's onPostExecute dismisses it. The
        // same dialog is shown again while a file loads.
        pd = new ProgressDialog(getActivity());
        pd.setCancelable(false);
        pd.setTitle("Music Translator");
        pd.setMessage("Checking files, please wait..");
        pd.show();
        lvShowFiles = (SwipeMenuListView)view.findViewById(R.id.lvShowFiles);
        btnCancel = (Button)view.findViewById(R.id.btnCancel);
        btnExport = (Button) view.findViewById(R.id.btnExport);
        tvPickFile = (TextView) view.findViewById(R.id.tvPickFile);
        tvBuy = (TextView) view.findViewById(R.id.tvBuy);
        rlCancel = (RelativeLayout) view.findViewById(R.id.rlCancel);
        rlExport = (RelativeLayout) view.findViewById(R.id.rlExport);

        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentButtons.BuyDialog dialog = FragmentButtons.BuyDialog.newInstance(0);
                dialog.show(getFragmentManager(), "dialog");
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no recording fragment open, cancel leaves the list: open is re-enabled on
                // the buttons fragment and the chord fragment starts listening again. With a file
                // open, the export row is hidden and the header and file list are restored.
                if (getFragmentManager().findFragmentByTag("recording") == null) {
                    FragmentButtons btnFragment = (FragmentButtons)
                            getActivity().getFragmentManager().findFragmentByTag("buttons");
                    btnFragment.setEnableOpen();
                    FragmentChord chordFragment = (FragmentChord) getFragmentManager().findFragmentByTag("chord");
                    chordFragment.startListening();
                }
                else
                {
                    rlExport.setVisibility(View.GONE);
                    tvPickFile.setText("PICK FILE - "+Integer.toString(countOfFiles)+"/3");
                    tvBuy.setVisibility(View.VISIBLE);
                    lvShowFiles.setVisibility(View.VISIBLE);
                }
                // When a file is open, the top back stack entry is the recording fragment added on
                // tap, so this closes the file.
                getActivity().getFragmentManager().popBackStack();
            }
        });

        lvShowFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());

                builder.setMessage("Do you really want to delete "+fInfo.get(i).name+"?")
                        .setTitle("Caution")
                        .setCancelable(true)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        deleteFiles(i);
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });

        lvShowFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // A read or parse failure dismisses the dialog and returns with the list
                // unchanged. On success the dialog stays up; from here only sendDataObject
                // dismisses it.
                tvBuy.setVisibility(View.GONE);
                pd.show();
                lastClickedName = fInfo.get(pos).name;
                objects.clear();
                String filepath = Environment.getExternalStorageDirectory().getPath();
                File f = new File(filepath, "AudioRecorder/"+lastClickedName+".txt");
                String fileText;
                try {
                    FileInputStream fin = new FileInputStream(f);
                    fileText = convertStreamToString(fin);
                    fin.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                    return;
                }
                try {
                    // Element 0 holds recording settings, not a tone. An empty array makes
                    // getJSONObject(0) throw a JSONException, which is caught below.
                    JSONArray ja = new JSONArray(fileText);
                    if(ja.getJSONObject(0).has("instrument"))
                    {
                    }
                    if(ja.getJSONObject(0).has("tempo"))
                    {
                    }
                    if(ja.getJSONObject(0).has("checked"))
                    {
                    }
                    if(ja.getJSONObject(0).has("beat"))
                    {
                    }
                    if(ja.getJSONObject(0).has("free"))
                    {
                    }

                    // Tones start at element 1, so element i lands at objects index i-1; for a
                    // three-element array the two tones go to indices 0 and 1. A missing key
                    // leaves an empty string, 0 or 0.0.
                    for (int i=  1; i < ja.length(); i++)
                    {
                        JSONObject jo = ja.getJSONObject(i);
                        String strongest1 = "", melody1 = "", chord1 = "";
                        int min1 = 0;
                        double sec1 = 0;

                        if(jo.has("strongest"))
                            strongest1 = jo.getString("strongest");
                        if(jo.has("melody"))
                            melody1 = jo.getString("melody");
                        if(jo.has("chord"))
                            chord1 = jo.getString("chord");
                        if (jo.has("min"))
                            min1 = jo.getInt("min");
                        if(jo.has("sec"))
                            sec1 = jo.getDouble("sec");

                        TonesObject t = new TonesObject("", strongest1,
                                "",melody1,chord1,min1,sec1);
                        objects.add(i-1, t);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pd.dismiss();
                    return;
                }
                // The fragment is built without arguments under the tag "recording". btnCancel and
                // sendDataObject find it by that tag.
                getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(R.id.activity_main, new FragmentRecording(), "recording").addToBackStack("recording").commit();
                rlExport.setVisibility(View.VISIBLE);
            }
        });

        btnCancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Animation clickAnim =
                            AnimationUtils.loadAnimation(getActivity(), R.anim.click_down);
                    v.startAnimation(clickAnim);
                }
                if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                {
                    Animation clickAnim =
                            AnimationUtils.loadAnimation(getActivity(), R.anim.click_up);
                    v.startAnimation(clickAnim);
                }
                return false;
            }
        });

        btnExport.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Animation clickAnim =
                            AnimationUtils.loadAnimation(getActivity(), R.anim.click_down);
                    v.startAnimation(clickAnim);
                }
                if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                {
                    Animation clickAnim =
                            AnimationUtils.loadAnimation(getActivity(), R.anim.click_up);
                    v.startAnimation(clickAnim);
                }
                return false;
            }
        });

        // Starts the folder scan. The list gets its adapter only in onPostExecute.
        new showFiles().execute();

        final SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dpToPx(100));
                // set item title
                deleteItem.setTitle("DELETE");
                // set item title fontsize
                deleteItem.setTitleSize(15);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        lvShowFiles.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // The creator adds a single item, so index 0 is delete; it asks the same
                // confirmation as the long-press handler.
                switch (index) {
                    case 0:
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(getActivity());

                        builder.setMessage("Do you really want to delete "+fInfo.get(position).name+"?")
                                .setTitle("Caution")
                                .setCancelable(true)
                                .setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                deleteFiles(position);
                                                dialog.cancel();
                                            }
                                        })
                                .setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // User cancelled the dialog
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        // set creator
        lvShowFiles.setMenuCreator(creator);
        return view;
    }

    /**
     * Removes both files of the recording at pos.
     */
    private void deleteFiles(int pos)
    {
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath, "AudioRecorder/"+fInfo.get(pos).name+".txt");
        boolean deleted = file.delete();
        File file1 = new File(filepath, "AudioRecorder/"+fInfo.get(pos).name+".wav");
        file1.delete();
        // Only the .txt result decides success, because the scan lists that file. On success the
        // row, adapter and count change together, so three files become "PICK FILE - 2/3"; on
        // failure nothing in the list changes.
        if (!deleted)
        {
            Toast.makeText(getActivity(), "Something goes wrong, try again later", Toast.LENGTH_SHORT).show();
        }
        else
        {
            fInfo.remove(pos);
            adapter.notifyDataSetChanged();
            countOfFiles--;
            tvPickFile.setText("PICK FILE - "+Integer.toString(countOfFiles)+"/3");
        }
    }

    /**
     * Hands each parsed tone, in file order, to the fragment tagged "recording" through newTones.
     * It then shows the file name as the header, hides the list and dismisses the load dialog.
     */
    public void sendDataObject()
    {
        for (TonesObject t : objects)
        {
            ((FragmentRecording)getFragmentManager().findFragmentByTag("recording")).newTones(t);
        }

        tvPickFile.setText(lastClickedName);
        lvShowFiles.setVisibility(View.GONE);
        pd.dismiss();
    }

    /**
     * Above API 17, getBestDateTimePattern turns the skeleton "dd.MM.yy - HH:mm" into the locale's
     * own field order and separators. On older devices the pattern joins the device's date and
     * time patterns with a space.
     */
    public String getBestDayFormat(Context context, Date date)
    {
        String pattern;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            pattern = DateFormat.getBestDateTimePattern(
                    Locale.getDefault(), "dd.MM.yy - HH:mm");
        } else {
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
            pattern = ((SimpleDateFormat) dateFormat).toLocalizedPattern() +
                    " " + ((SimpleDateFormat) timeFormat).toLocalizedPattern();
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern,
                Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Reads the stream line by line and ends each line with "\n", so any line endings come back as
     * "\n". An empty stream gives an empty string. Closing the reader also closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Returns the descriptor of lastClickedName.wav, or null if it cannot be opened.
     */
    public FileDescriptor lastClickedWaw()
    {
        FileInputStream is = null;
        try {
            String filepath = Environment.getExternalStorageDirectory().getPath();
            File f = new File(filepath, "AudioRecorder/"+lastClickedName+".wav");
            is = new FileInputStream(f);
            return is.getFD();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the folder scan off the UI thread and fills fInfo and countOfFiles. onPostExecute then
     * binds them to the list on the UI thread.
     */
    public class showFiles extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... strings) {
            String filepath = Environment.getExternalStorageDirectory().getPath();
            File f = new File(filepath, "AudioRecorder");
            File[] files = f.listFiles();
            fInfo = new ArrayList<>();
            MediaPlayer mp = null;
            // listFiles returns null when the folder is missing or unreadable. Here the activity
            // and both permissions are passed to MainActivity.checkPermissions and fInfo stays
            // empty; onPostExecute still runs and dismisses the dialog.
            if (files == null)
            {
                MainActivity.checkPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE});
                return "";
            }
            else
            {
                // Walks the array from last to first, so rows appear in the reverse of listFiles
                // order.
                for (int i = files.length - 1; i >= 0; i--) {
                    // Any plain file whose name contains ".txt" counts as a recording.
                    if (!files[i].isDirectory() && files[i].getName().contains(".txt")) {
                        countOfFiles++;
                        Date lastModDate = new Date(files[i].lastModified());
                        double seconds = 0;

                        // The duration comes from the matching .wav in milliseconds, so 2500
                        // becomes 2.5 and shows as "2.5 sec". If MediaPlayer.create returns null,
                        // getDuration throws, the exception is caught and the row shows "0.0 sec".
                        try {
                            File fWav = new File(filepath, "AudioRecorder/" + files[i].getName().replace(".txt", ".wav"));
                            mp = MediaPlayer.create(getActivity(), Uri.parse(fWav.getAbsolutePath()));
                            seconds = (double)mp.getDuration() / 1000;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        if (mp != null)
                            mp.release();
                        // Removing ".txt" leaves the base name, which rebuilds both file paths on
                        // tap and on delete.
                        fInfo.add(new FilesInfo(Double.toString(seconds)+" sec", getBestDayFormat(getActivity(), lastModDate)
                                , files[i].getName().replace(".txt", "")));
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            // Runs on the UI thread after the scan, so the header, adapter and dialog are safe to
            // touch here.
            tvPickFile.setText("PICK FILE - "+Integer.toString(countOfFiles)+"/3");
            adapter = new AdapterFileNames(getActivity(), fInfo);
            lvShowFiles.setAdapter(adapter);

            //cancel progress dialog...
            if (pd!= null && pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * 100 dp at density 2.0 gives 200 px; the cast truncates any fraction. When the fragment is
     * not attached, the value is returned unscaled.
     */
    public int dpToPx(int dp) {
        if (isAdded()) {
            double screenDensity = getActivity().getResources().getDisplayMetrics().density;
            return (int) (dp * screenDensity);
        } else
            return dp;
    }

    /**
     * Runs the cancel click logic, but not the touch animation, for callers outside this fragment.
     */
    public void cancelPressed()
    {
        btnCancel.performClick();
    }

}
