/*
 * Shows recorded tones as an 8-column staff grid, plays a WAV with a seek bar, runs a beat counter
 * and exports the grid as image files. Tones arrive through newTones, which builds the
 * AdapterStaff on the first one and appends later ones to the shared list; getmRecyclerViewItems
 * serializes that list together with the settings from the arguments. Playback is set up either by
 * recorded, from the chord fragment's temporary WAV, or in onCreateView when a showFiles fragment
 * exists, from its last clicked file. Play prepares the player through playIt while firstPlay is
 * true and afterwards only resumes it. One handler carries both the 100 ms time-update loop and
 * the metronome loop, and onDestroy removes both and releases the player. export renders the grid
 * through getWholeListViewItemsToBitmap and storeImage, then reports failures through the err
 * flag.
 */
package translator.music.olgo.musictranslator;

import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRecording extends Fragment {
    String instrument;
    /**
     * When freeTempo and checked are both false the fragment is in fixed-tempo mode: the beat
     * field is shown and startMetronome runs; if either is true, both are skipped.
     */
    boolean freeTempo,checked;
    int tempo,beat;
    /**
     * Stays 0 until the first tone arrives; newTones uses it to create the adapter and divider
     * once, after which it is 1.
     */
    int maxNum = 0;
    public AdapterStaff adapter;
    private RecyclerView mRecyclerView;
    /**
     * Backing list handed to AdapterStaff; newTones appends to it and notifies, and
     * getmRecyclerViewItems serializes it in order.
     */
    private ArrayList<TonesObject> tonesObjectsList = new ArrayList<>();
    SeekBar mSeekBarPlayer;
    ImageView btnPlay,btnStop,btnPause;
    RelativeLayout rlSeek,rlPlay,rlPause,rlStop;
    TextView tvTime;
    MediaPlayer mediaPlayer;
    /**
     * While true, Play goes through playIt to prepare the player and Stop does nothing; Play and
     * Pause both clear it.
     */
    boolean firstPlay=true;
    /**
     * Track length in seconds, null until onPrepared sets it, so the seek listener checks it
     * before seeking.
     */
    Double maxDuration;
    private EditText etBeat;

    /**
     * Packs the settings into the arguments bundle under the same keys that onCreate reads back,
     * so they are restored when the framework recreates the fragment.
     */
    public static FragmentRecording newInstance(boolean freeTempo,boolean checked,int tempo,int beat,String instrument){
        FragmentRecording fragment=new FragmentRecording();

        Bundle args = new Bundle();
        args.putBoolean("free",freeTempo);
        args.putBoolean("checked" , checked);
        args.putInt("tempo",tempo);
        args.putInt("beat",beat);
        args.putString("instrument",instrument);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With no tones it asks the buttons fragment to cancel; otherwise it shrinks the staff above a
     * 209 dp bottom margin, turns it white and loads the chord fragment's temporary WAV into a new
     * player. Nothing plays until Play is pressed.
     */
    public void recorded(){
        // adapter stays null until newTones receives a first tone, so both cancel branches mean
        // nothing was recorded.
        if(adapter==null){
            FragmentButtons fragmentButtons=(FragmentButtons)getFragmentManager().findFragmentByTag("buttons");
            fragmentButtons.forceCancel();
        }
        else if(adapter.getItemCount()==0){
            FragmentButtons fragmentButtons=(FragmentButtons)getFragmentManager().findFragmentByTag("buttons");
            fragmentButtons.forceCancel();
        }
        else {

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            lp.setMargins(0, 0, 0, dpToPx(209));
            mRecyclerView.setLayoutParams(lp);
            mRecyclerView.scrollToPosition(0);
            mRecyclerView.setBackgroundColor(Color.WHITE);
            rlSeek.setBackgroundResource(R.drawable.bg_record);
            // The player only gets its data source here; preparing happens later, in playIt, on
            // the first Play press.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                FragmentChord chordFragment = (FragmentChord) getActivity().getFragmentManager().findFragmentByTag("chord");
                FileDescriptor descriptor = chordFragment.tempWav();
                if(descriptor!=null) {
                    mediaPlayer.setDataSource(descriptor);
                    rlSeek.setVisibility(View.VISIBLE);
                }
                else{
                    Toast.makeText(getActivity(), "Error while loading media", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // On completion the player is rewound and paused rather than stopped, so it stays
            // prepared and the next Play can resume it with start; the Play button returns and the
            // time updates stop.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mSeekBarPlayer.setProgress(0);
                    try {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.pause();
                        tvTime.setText("0s    /  " + Double.toString(maxDuration) + "s");
                        handler.removeCallbacks(mUpdateTimeTask);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rlPlay.setVisibility(View.VISIBLE);
                    rlPause.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Without arguments every setting keeps its field default: false, 0 or null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null){
            freeTempo = getArguments().getBoolean("free");
            checked = getArguments().getBoolean("checked");
            tempo=getArguments().getInt("tempo");
            beat=getArguments().getInt("beat");
            instrument=getArguments().getString("instrument");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recording_layout,container,false);
        // Eight staff cells per row; the bitmap export lays out its cell images in rows of 8 as
        // well.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 8);
        mSeekBarPlayer = (SeekBar)view.findViewById(R.id.seekBar);
        rlSeek = (RelativeLayout)view.findViewById(R.id.rlSeek);
        tvTime = (TextView)view.findViewById(R.id.tvDuration);
        rlPause = (RelativeLayout)view.findViewById(R.id.rlPause);
        rlStop = (RelativeLayout)view.findViewById(R.id.rlStop);
        rlPlay = (RelativeLayout)view.findViewById(R.id.rlPlay);
        mSeekBarPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int ProgressValue, boolean FromUser) {
                // Seeks only on user drags after Play or Pause has been pressed once and the
                // player is prepared, which sets maxDuration.
                if (FromUser && !firstPlay && maxDuration != null) {
                    mediaPlayer.seekTo(ProgressValue);
                    tvTime.setText(ProgressValue/1000.0+"s" +"   /  " + Double.toString(maxDuration) + "s");
                }
            }
        });
        mRecyclerView = (RecyclerView) view.findViewById(R.id.lvStaff);
        mRecyclerView.setLayoutManager(layoutManager);
        // A showFiles fragment means a saved file is being opened instead of a fresh recording:
        // that fragment is asked to send its data, the staff and seek bar are moved, and its last
        // clicked WAV is loaded.
        FragmentShowFiles fsf=(FragmentShowFiles)getFragmentManager().findFragmentByTag("showFiles");
        if(fsf!=null) {
            fsf.sendDataObject();

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            // The staff sits 123 dp from the top, below the seek bar row placed next, and keeps
            // 111 dp free at the bottom.
            lp.setMargins(0, dpToPx(123), 0, dpToPx(111));
            mRecyclerView.setLayoutParams(lp);
            mRecyclerView.scrollToPosition(0);

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(50)
            );
            // The seek bar row is 50 dp high starting 69 dp from the top, so it ends at 119 dp,
            // just above the staff.
            lp2.setMargins(0, dpToPx(69), 0, 0);
            rlSeek.setLayoutParams(lp2);
            mediaPlayer = new MediaPlayer();
            try {
                FragmentShowFiles filesFragment = (FragmentShowFiles) getActivity().getFragmentManager().findFragmentByTag("showFiles");
                FileDescriptor descriptor = filesFragment.lastClickedWaw();
                if(descriptor!=null) {
                    mediaPlayer.setDataSource(descriptor);
                    rlSeek.setVisibility(View.VISIBLE);
                }
                else{
                    Toast.makeText(getActivity(), "Error while loading media", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mSeekBarPlayer.setProgress(0);
                    try {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.pause();
                        tvTime.setText("0s    /  " + Double.toString(maxDuration) + "s");
                        handler.removeCallbacks(mUpdateTimeTask);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rlPlay.setVisibility(View.VISIBLE);
                    rlPause.setVisibility(View.GONE);
                }
            });
        }
        else {
            // etBeat is only looked up in this branch, and only fixed-tempo mode shows it; the
            // metronome runnable writes the beat number into it.
            etBeat=(EditText)view.findViewById(R.id.etBeat);
            if(!freeTempo&&!checked)
                etBeat.setVisibility(View.VISIBLE);
        }

        btnPlay = (ImageView)view.findViewById(R.id.btnPlay);
        btnStop = (ImageView)view.findViewById(R.id.btnStop);
        btnPause = (ImageView)view.findViewById(R.id.btnPause);
        // The first press prepares and starts through playIt; later presses resume the prepared
        // player and restart the time updates, and if resuming throws it falls back to preparing
        // again.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlPause.setVisibility(View.VISIBLE);
                rlPlay.setVisibility(View.GONE);
                if(firstPlay){
                    playIt();
                }
                else {
                    try{
                        // Returning here keeps a second copy of mUpdateTimeTask from being posted,
                        // which would start a second 100 ms chain and double the update rate.
                        if(mediaPlayer.isPlaying()){
                            return;
                        }
                        else {
                            mediaPlayer.start();
                            handler.post(mUpdateTimeTask);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        playIt();
                    }
                }
                firstPlay=false;
            }
        });
        // Rewinds and pauses instead of calling stop, which keeps the player prepared so Play can
        // resume it with start.
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!firstPlay){
                    mSeekBarPlayer.setProgress(0);
                    try {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.pause();
                        tvTime.setText("0s    /  " + Double.toString(maxDuration) + "s");
                        handler.removeCallbacks(mUpdateTimeTask);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rlPlay.setVisibility(View.VISIBLE);
                    rlPause.setVisibility(View.GONE);
                }
            }
        });
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing firstPlay here means a Play press after Pause goes to the resume
                // branch, not to playIt.
                firstPlay=false;
                rlPlay.setVisibility(View.VISIBLE);
                rlPause.setVisibility(View.GONE);
                try {
                    handler.removeCallbacks(mUpdateTimeTask);
                    mediaPlayer.pause();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


        // Adds the press-down and release animations to all three buttons.
        setTouchListener(btnPause);
        setTouchListener(btnPlay);
        setTouchListener(btnStop);
        return view;
    }

    /**
     * Creates the shared handler if startMetronome has not already done so, then starts the
     * time-update loop.
     */
    public void updateProgressBar() {
        if (handler == null)
            handler = new Handler();
        handler.post(mUpdateTimeTask);
    }

    /**
     * Runs every 100 ms: while playing it copies the position in ms to the seek bar, whose max is
     * the duration in ms, and shows it in seconds, e.g. 2350 ms shows as 2.35s. It keeps reposting
     * itself while paused until removeCallbacks stops it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            try {
                if( mediaPlayer.isPlaying() ){
                    int currentDuration = mediaPlayer.getCurrentPosition();
                    mSeekBarPlayer.setProgress(currentDuration);
                    tvTime.setText(currentDuration/1000.0+"s" +"   /  " + Double.toString(maxDuration) + "s");

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The repost sits outside the try, so an exception from the player does not end the
            // loop.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Starts asynchronous preparation; onPrepared then sets the seek bar range and maxDuration,
     * plays from position 0 and starts the time updates.
     */
    public void playIt(){
        try {
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mSeekBarPlayer.setMax(mp.getDuration());
                    // Duration in ms divided by 1000.0 gives seconds as a double, e.g. 61234 ms
                    // gives 61.234.
                    maxDuration=mp.getDuration()/1000.0;
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setVolume(1.5f,1.5f);
                    mp.seekTo(0);
                    mp.start();
                    updateProgressBar();
                }
            });
        } catch (Exception e1) {
            // Only exceptions thrown at once by prepareAsync reach this toast, for example when
            // the player was never given a data source.
            Toast.makeText(getActivity(),"Media file is corrupted or doesn't exist",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shared by the time updates and the metronome; it stays null until updateProgressBar or
     * startMetronome creates it, which is why onDestroy checks for null.
     */
    Handler handler = null;

    /**
     * Stop the time updates and the metronome, and release the player. Resetting firstPlay makes
     * the next Play prepare again.
     */
    @Override
    public void onDestroy() {
        if (handler!=null) {
            handler.removeCallbacks(mUpdateTimeTask);
            handler.removeCallbacks(runnable);
        }
        if (mediaPlayer!=null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        firstPlay=true;
        MobileAds.initialize(getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        super.onDestroy();
    }

    /**
     * Builds a JSON array whose index 0 holds the settings object and whose indexes 1 to n hold
     * one object per tone in list order, e.g. two tones give a three-element array of settings,
     * tone one, tone two.
     */
    public String getmRecyclerViewItems(){
        JSONArray tonesArr=new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            obj.put("free",freeTempo);
            obj.put("checked",checked);
            obj.put("tempo", tempo);
            obj.put("beat",beat);
            obj.put("instrument",instrument);
            tonesArr.put(0, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for(int i=0; i< tonesObjectsList.size();i++){
            try {
                JSONObject tonesObj = new JSONObject();
                tonesObj.put("chord",tonesObjectsList.get(i).chord);
                tonesObj.put("melody",tonesObjectsList.get(i).melody);
                tonesObj.put("min",tonesObjectsList.get(i).min);
                tonesObj.put("sec",tonesObjectsList.get(i).sec);
                tonesObj.put("strongest", tonesObjectsList.get(i).strongest);
                tonesArr.put(i+1,tonesObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tonesArr.toString();
    }

    /**
     * Appends the tone unless it has the same min as the last one and a sec that is not later.
     * With the last tone at min 0, sec 5: a new 0:05 or 0:04 is dropped, while 0:06 and 1:02 are
     * kept.
     */
    public void newTones(TonesObject t){
        if(tonesObjectsList.size()==0||(tonesObjectsList.get(tonesObjectsList.size()-1).min!=t.min)||!(tonesObjectsList.get(tonesObjectsList.size()-1).sec>=t.sec)) {
            // A new layout manager and decoration are built on every call, but only the first call
            // adds the decoration; lm is used only for its orientation.
            final LinearLayoutManager lm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), lm.getOrientation());
            tonesObjectsList.add(t);
            if (maxNum == 0) {
                maxNum++;
                mRecyclerView.addItemDecoration(dividerItemDecoration);
                adapter = new AdapterStaff(getActivity(), tonesObjectsList, this);
                mRecyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
                // Scrolls to the newest cell so the latest tone stays in view.
                mRecyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
    }
    /**
     * Beat period in ms, set by startMetronome.
     */
    long milisec = 0;
    boolean addLine=false;
    /**
     * The beat number shown next, cycling from 1 to beat.
     */
    int beatHelp=1;

    /**
     * Only in fixed-tempo mode; the period is one minute divided by tempo, e.g. tempo 120 gives
     * 60000.0 / 120 = 500 ms.
     */
    public void startMetronome(){
        if(!freeTempo&&!checked) {
            milisec = (long) (60000.0 / tempo);
            if (handler == null)
                handler = new Handler();
            handler.postDelayed(runnable, 0);
        }
    }

    /**
     * On each beat it shows beatHelp, then advances it and wraps after beat, so with beat 4 the
     * field shows 1, 2, 3, 4, 1 and so on.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            addLine = true;
            // The text change goes through the activity's UI thread, so the view is updated there
            // whatever thread the handler runs on.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    etBeat.setText(Integer.toString(beatHelp));
                }
            });
            // The wrap needs beat of at least 1; with beat 0 the equality never holds and the
            // count keeps rising.
            if (beatHelp==beat)
                beatHelp = 1;
            else
                beatHelp++;
            // Reschedules itself until onDestroy removes its callbacks from handler, which the
            // time updates share.
            handler.postDelayed(this, milisec);
        }
    };

    /**
     * Reset at the start of each render and set when any chunk fails; export reads it right after
     * the render returns.
     */
    Boolean err=false;

    /**
     * Renders the staff into images in chunks of 100 cells: each pass collects one chunk's cell
     * bitmaps, draws them 8 per row on a white canvas as wide as the RecyclerView and saves it.
     * Fewer than 100 cells are saved under the plain name; otherwise each chunk gets name partN,
     * e.g. 250 cells give parts 1 to 3 and exactly 100 cells give part1 alone.
     */
    public void getWholeListViewItemsToBitmap(String name) {
        err=false;
        View childView = null;
        int widthRec = mRecyclerView.getMeasuredWidth();
        int itemHeight = 0;
        int iBreak = 0;
        int iCount = 0;
        // The key image is scaled to 14 by 50 dp and drawn at the left edge of each row.
        Bitmap bitKey = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.keyv);
        bitKey=Bitmap.createScaledBitmap(bitKey, dpToPx(14), dpToPx(50), false);
        int itemscount = adapter.getItemCount();
        do {
            int allitemsheight = 0;
            List<Bitmap> bmps = new ArrayList<>();

            for (int i = iBreak; i < itemscount; i++) {

                try{
                    // The height grows by one row height at the chunk's first item and after every
                    // 8 of its items: ceil(n / 8) rows for n items. itemHeight is measured once on
                    // item 0 and reused for later chunks.
                    childView = adapter.getView(i);
                    if (i==0) {
                        itemHeight = childView.getMeasuredHeight();
                    }
                    if ((i - iBreak) % 8 == 0) {
                        allitemsheight += itemHeight;
                    }


                childView.setDrawingCacheEnabled(true);
                childView.buildDrawingCache();
                // The cache bitmap belongs to the view, so a copy is kept in the chunk list.
                bmps.add(Bitmap.createBitmap(childView.getDrawingCache(true)));
                }catch (Exception e){
                    e.printStackTrace();
                }



                // The test uses the absolute index, so chunks close after cells 100, 200 and so
                // on, and iBreak records where the next pass starts.
                if (((i + 1) % 100) == 0) {
                    iBreak = i + 1;
                    iCount++;
                    break;
                }
                else {
                    // On the last cell iCount is raised only if an earlier chunk exists, so a
                    // short list keeps iCount 0 and the plain file name; setting iBreak to
                    // itemscount ends the do-while.
                    if (i == itemscount - 1) {
                        if (iBreak != 0)
                            iCount++;
                        iBreak = itemscount;
                    }
                }
            }
            try {
                // A zero height, as with an empty adapter, makes createBitmap throw. That lands in
                // the catch below, which shows a toast and sets err.
                Bitmap bigbitmap = Bitmap.createBitmap(widthRec, allitemsheight, Bitmap.Config.RGB_565);
                Canvas bigcanvas = new Canvas(bigbitmap);
                bigcanvas.drawColor(Color.WHITE);
                Paint paint = new Paint();
                int iHeight = 0;
                // Cells start 10 px from the left, leaving room for the key image drawn at x 1.
                int allitemswidth = 10;
                bigcanvas.drawBitmap(bitKey, 1, dpToPx(50), paint);

                for (int i = 0; i < bmps.size(); i++) {
                    try {
                        Bitmap bmp = bmps.get(i);
                        bigcanvas.drawBitmap(bmp, allitemswidth, iHeight, paint);
                        // After every 8th bitmap a new row begins: y moves down by that bitmap's
                        // height, x resets to 10 and the key is drawn 50 dp below the new row's
                        // top.
                        if (((i + 1) % 8) == 0) {
                            if (i != 0) {
                                iHeight += bmp.getHeight();
                                allitemswidth = 10;
                            } else
                                allitemswidth += bmp.getWidth();

                            bigcanvas.drawBitmap(bitKey, 1, dpToPx(50) + iHeight, paint);
                        } else
                            allitemswidth += bmp.getWidth();
                        // Each cell bitmap is recycled as soon as it is drawn, so its memory is
                        // freed before the chunk is saved.
                        bmp.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (childView != null) {
                    childView.setDrawingCacheEnabled(false);
                }

                // iCount is the 1-based chunk number used in the part suffix.
                if (iCount > 0) {
                    if (!storeImage(bigbitmap, name + " part" + Integer.toString(iCount) + ".jpg"))
                        err = true;
                } else {if (!storeImage(bigbitmap, name + ".jpg")) err = true;}
            }catch (Exception e){
                err = true;
                Toast.makeText(getActivity(),"Error, Try again later please",Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        } while (iBreak < itemscount);

    }

    /**
     * Compresses the bitmap as PNG into the AudioRecorder folder on external storage, replacing
     * any file of the same name; the quality value of 100 has no effect for PNG. If the file
     * cannot be opened or written, it shows a toast and returns false.
     */
    public boolean storeImage(Bitmap imageData, String filename) {
        // get path to external storage (SD card)
        File sdIconStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioRecorder/");
        // create storage directories, if they don't exist
        sdIconStorageDir.mkdirs();
        String filePath;
        boolean toReturn=true;
        try {

            filePath = sdIconStorageDir.toString() + File.separator + filename;
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
            try {
                imageData.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws, while
                // the IOException still reaches the outer catch.
                bos.close();
            }

        } catch (FileNotFoundException e) {
            Toast.makeText(getActivity(),"Error File Not Found",Toast.LENGTH_LONG).show();
            toReturn=false;
        } catch (IOException e) {
            Toast.makeText(getActivity(),"Error Saving File",Toast.LENGTH_LONG).show();
            toReturn=false;
        }
        return toReturn;
    }

    /**
     * Runs the whole render synchronously on the calling thread, then reports through err and
     * re-enables the export control in the buttons fragment whether the render succeeded or
     * failed.
     */
    public void export(String name){
        getWholeListViewItemsToBitmap(name);
        if(err){
            Toast.makeText(getActivity(),"Error, some of your export can't be done please check AudioRecorder folder\nName: "+name,Toast.LENGTH_LONG).show();
        }

        else
            Toast.makeText(getActivity(),"Export done in AudioRecorder folder\nName: "+name,Toast.LENGTH_LONG).show();

        FragmentButtons fb=(FragmentButtons)getFragmentManager().findFragmentByTag("buttons");
        fb.setEnableExport();

        return;
    }

    /**
     * Multiplies by the display density and truncates, e.g. 209 dp at density 2.75 gives 574 px.
     * When the fragment is not attached there is no activity to read the density from, so the dp
     * value is returned unchanged.
     */
    public int dpToPx(int dp) {
        if(isAdded()) {
            double screenDensity = this.getActivity().getResources().getDisplayMetrics().density;
            return (int) (screenDensity * dp);
        }
        else
            return dp;
    }

    /**
     * Draws the key image at the start of staff rows in the on-screen grid.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration{

        private final int[] ATTRS = new int[]{android.R.attr.listDivider};

        private Drawable divider;

        /**
         * Default divider will be used
         */
        public DividerItemDecoration(Context context) {
            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            divider = styledAttributes.getDrawable(0);
            styledAttributes.recycle();
        }

        /**
         * Custom divider will be used
         */
        public DividerItemDecoration(Context context, int resId) {
            // This constructor, which newTones calls with the layout orientation, always loads the
            // key image; its int argument does not change the drawable.
            divider = ContextCompat.getDrawable(context, R.drawable.keyv);
        }


        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The key spans x from 0 to 20 dp.
            int left = 0;
            int right = dpToPx(20);
            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; i++) {

                // Draws on the first laid-out child and on every ninth one (i = 8, 17, ...),
                // counting only the children currently on screen, not adapter positions.
                if (i==0||((i+1)%9) == 0) {

                    final View child = parent.getChildAt(i);

                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // The top is 80 dp above the child's bottom, and the height is the intrinsic
                    // height minus 25 dp; e.g. at density 2 with an intrinsic height of 100 px,
                    // the key is 100 - 50 = 50 px tall.
                    final int top = child.getBottom()-dpToPx(80);
                    final int bottom = top + divider.getIntrinsicHeight()-dpToPx(25);

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }



            }
        }
    }
    /**
     * Plays the press-down animation on touch down and the release animation on up or cancel.
     * Returning false leaves the event unconsumed, so the view's own click handling still fires
     * the click listeners.
     */
    private void setTouchListener(ImageView btn){

        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_down);
                    v.startAnimation(clickAnim);
                }
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_up);
                    v.startAnimation(clickAnim);
                }
                return false;
            }
        });

    }

}
