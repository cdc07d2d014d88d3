/*
 * Turns a list of TonesObject entries into a horizontal staff, one row view per entry. Each row
 * shows the entry's time, its chord name and a note image placed in a slot chosen from the octave
 * digits and note letter in its melody string. onCreateViewHolder inflates a row, and
 * CustomViewHolder looks up its labels, slots and extra images once. onBindViewHolder fills them
 * and records the row in holderView. getView reads that cache and, for a position not yet bound,
 * builds and binds a row itself through the same two steps.
 */
package translator.music.olgo.musictranslator;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

class AdapterStaff extends RecyclerView.Adapter<AdapterStaff.CustomViewHolder> {

    /**
     * Entries shown in position order; getItemCount treats a null list as empty.
     */
    ArrayList<TonesObject> list;
    Context mContext;
    /**
     * Supplies dpToPx for the note image sizes, and the fragment view in which getView looks up
     * the staff RecyclerView.
     */
    FragmentRecording fr;
    /**
     * Indexed by adapter position; an entry stays null until that position has been bound, which
     * is how getView tells a cached row from one it must build.
     */
    View[] holderView;

    public AdapterStaff(Context context, ArrayList<TonesObject> feedItemList, FragmentRecording fragment) {
        this.list = feedItemList;
        this.mContext = context;
        this.fr = fragment;
        // Caches the row view last bound for each position. onBindViewHolder makes it longer when
        // a position past its end is bound.
        holderView = new View[7500];
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.staff_item, null);
        return new CustomViewHolder(v);
    }
    /**
     * Builds one note image for a slot: a square of fr.dpToPx(5) with a left margin of
     * fr.dpToPx(15). It shows the flat drawable scaled 2.6 times when isFlat, otherwise the whole
     * drawable scaled 1.9 times. A new view is made on each call because a view can have only one
     * parent.
     */
    private ImageView getImageView(boolean isFlat) {

        ImageView imageView = new ImageView(mContext);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(fr.dpToPx(5), fr.dpToPx(5));
        lp.setMargins(fr.dpToPx(15), 0, 0, 0);
        imageView.setLayoutParams(lp);
        if (isFlat) {
            imageView.setImageResource(R.drawable.flat);
            imageView.setAdjustViewBounds(false);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setScaleX(2.6f);
            imageView.setScaleY(2.6f);
        } else {
            imageView.setImageResource(R.drawable.whole);
            imageView.setScaleX(1.9f);
            imageView.setScaleY(1.9f);
        }

        return imageView;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {

        // Grows the cache to twice the position when it is too short, so the store on the next
        // line stays in range; binding position 7500 with 7500 slots gives 15000.
        if (i >= holderView.length)
            holderView = Arrays.copyOf(holderView, 2 * i);
        holderView[i] = customViewHolder.viewVh;

        TonesObject listItem = list.get(i);

        // Shows minutes only when there are any: min 2 and sec 3.5 read "2m: 3.5s", while min 0
        // reads "3.5s".
        if (listItem.min > 0)
            customViewHolder.textTime.setText(Integer.toString(listItem.min) + "m: " + Double.toString(listItem.sec) + "s");
        else
            customViewHolder.textTime.setText(Double.toString(listItem.sec) + "s");


        // Without a strongest value the row keeps only its time; no chord text or note is drawn.
        if (listItem.strongest != null) {
            customViewHolder.textView.setText(listItem.chord);
            // Keeps only digits and dots, so "Eb4" gives "4". If nothing is left, or a dot makes
            // the text unparsable, decode throws, octaveInt stays -1 and no note is drawn.
            String digits = listItem.melody.replaceAll("[^\\d.]", "");
            int octaveInt = -1;
            try {
                octaveInt = Integer.decode(digits);
            } catch (Exception e) {
            }
            if (octaveInt != -1) {
                // Octaves up to 3 put F, G, A and B in the slots suffixed 0 and C, D and E in
                // those suffixed 1. Lower letters turn on more of the extra images: F shows ivf0,
                // iva0 and ivc1, G and A show iva0 and ivc1, B and C show ivc1, and D and E show
                // none.
                if (octaveInt <= 3) {
                    // Letters are tested in the order F, G, A, B, C, D, E and the first match
                    // wins. The lowercase "b" test that picks the flat image is separate from the
                    // uppercase B letter test.
                    if (listItem.melody.contains("F")) {
                        customViewHolder.ivf0.setVisibility(View.VISIBLE);
                        customViewHolder.iva0.setVisibility(View.VISIBLE);
                        customViewHolder.ivc1.setVisibility(View.VISIBLE);
                        customViewHolder.rlf0.addView(getImageView(listItem.melody.contains("b")));

                    } else if (listItem.melody.contains("G")) {
                        customViewHolder.iva0.setVisibility(View.VISIBLE);
                        customViewHolder.ivc1.setVisibility(View.VISIBLE);
                        customViewHolder.rlg0.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("A")) {
                        customViewHolder.iva0.setVisibility(View.VISIBLE);
                        customViewHolder.ivc1.setVisibility(View.VISIBLE);
                        customViewHolder.rla0.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("B")) {
                        customViewHolder.ivc1.setVisibility(View.VISIBLE);
                        customViewHolder.rlb0.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("C")) {
                        customViewHolder.ivc1.setVisibility(View.VISIBLE);
                        customViewHolder.rlc1.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("D")) {
                        customViewHolder.rld1.addView(getImageView(listItem.melody.contains("b")));

                    } else if (listItem.melody.contains("E")) {
                        customViewHolder.rle1.addView(getImageView(listItem.melody.contains("b")));
                    }

                } else if (octaveInt == 4) {
                    if (listItem.melody.contains("F")) {
                        customViewHolder.rlf1.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("G")) {
                        customViewHolder.rlg1.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("A")) {
                        customViewHolder.rla1.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("B")) {
                        customViewHolder.rlb1.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("C")) {
                        customViewHolder.ivc1.setVisibility(View.VISIBLE);
                        customViewHolder.rlc1.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("D")) {
                        customViewHolder.rld1.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("E")) {
                        customViewHolder.rle1.addView(getImageView(listItem.melody.contains("b")));
                    }

                } else if (octaveInt == 5) {
                    if (listItem.melody.contains("F")) {
                        customViewHolder.rlf2.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("G")) {
                        customViewHolder.rlg2.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("A")) {
                        customViewHolder.iva2.setVisibility(View.VISIBLE);
                        customViewHolder.rla2.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("B")) {
                        customViewHolder.iva2.setVisibility(View.VISIBLE);
                        customViewHolder.rlb2.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("C")) {

                        customViewHolder.rlc2.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("D")) {
                        customViewHolder.rld2.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("E")) {
                        customViewHolder.rle2.addView(getImageView(listItem.melody.contains("b")));
                    }

                } else {
                    if (listItem.melody.contains("F")) {
                        customViewHolder.rlf2.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("G")) {
                        customViewHolder.rlg2.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("A")) {
                        customViewHolder.iva2.setVisibility(View.VISIBLE);
                        customViewHolder.rla2.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("B")) {
                        customViewHolder.iva2.setVisibility(View.VISIBLE);
                        customViewHolder.rlb2.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("C")) {
                        customViewHolder.iva2.setVisibility(View.VISIBLE);
                        customViewHolder.ivc3.setVisibility(View.VISIBLE);
                        customViewHolder.rlc3.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("D")) {
                        customViewHolder.iva2.setVisibility(View.VISIBLE);
                        customViewHolder.ivc3.setVisibility(View.VISIBLE);
                        customViewHolder.rld3.addView(getImageView(listItem.melody.contains("b")));
                    } else if (listItem.melody.contains("E")) {
                        customViewHolder.rle2.addView(getImageView(listItem.melody.contains("b")));
                    }
                }

            }

        }
        // RecyclerView will not hand this row, with the note images added above, to another
        // position.
        customViewHolder.setIsRecyclable(false);
    }


    /**
     * Each position is its own view type, so a holder created for one position is never offered to
     * bind another.
     */
    @Override
    public int getItemViewType(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
                return (null != list ? list.size() : 0);
                }

    /**
     * Returns the view last bound at pos. A row the RecyclerView has not bound on screen is made
     * and bound here the way it does, and laid out at one column's width of the 8-column grid.
     */
    public View getView(int pos){
        if (pos >= holderView.length || holderView[pos] == null) {
            // Needs the fragment's view to exist, since the staff RecyclerView is looked up there
            // to serve as the parent of the new holder.
            RecyclerView staff = (RecyclerView) fr.getView().findViewById(R.id.lvStaff);
            CustomViewHolder holder = createViewHolder(staff, getItemViewType(pos));
            // bindViewHolder runs onBindViewHolder, which grows holderView if needed and stores
            // this row at pos, so the return below finds it.
            bindViewHolder(holder, pos);
            View row = holder.viewVh;
            // Measuring and laying out give the detached row real dimensions; its height is
            // whatever its content needs at that width.
            row.measure(View.MeasureSpec.makeMeasureSpec(staff.getMeasuredWidth() / 8, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        }
        return holderView[pos];
    }


    /**
     * Looks up every widget once, when the row is made. The RelativeLayout fields are the slots a
     * note image can be added to, named by a letter and an index from 0 to 3. The ImageView fields
     * are extra images that onBindViewHolder makes visible for some notes, and viewVh is the row
     * itself, which is what gets cached.
     */
    static class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        TextView textTime;
        RelativeLayout rlc1;
        RelativeLayout rlc2;
        RelativeLayout rlc3;

        RelativeLayout rld1;
        RelativeLayout rld2;
        RelativeLayout rld3;
        RelativeLayout rle1;
        RelativeLayout rle2;

        RelativeLayout rlf0;
        RelativeLayout rlf1;
        RelativeLayout rlf2;
        RelativeLayout rlg0;
        RelativeLayout rlg1;
        RelativeLayout rlg2;
        RelativeLayout rla0;
        RelativeLayout rla1;
        RelativeLayout rla2;
        RelativeLayout rlb0;
        RelativeLayout rlb1;
        RelativeLayout rlb2;
        ImageView ivc3;
        ImageView iva2;
        ImageView ivf0;
        ImageView iva0;
        ImageView ivc1;
        View viewVh;

        private CustomViewHolder(View view) {
            super(view);
            viewVh = view;
            this.textView = (TextView) view.findViewById(R.id.tvChord);
            this.textTime = (TextView) view.findViewById(R.id.tvTime);
            this.rlc1 = (RelativeLayout) view.findViewById(R.id.c1);
            this.rlc2 = (RelativeLayout) view.findViewById(R.id.c2);
            this.rlc3 = (RelativeLayout) view.findViewById(R.id.c3);


            this.rld1 = (RelativeLayout) view.findViewById(R.id.d1);
            this.rld2 = (RelativeLayout) view.findViewById(R.id.d2);
            this.rld3 = (RelativeLayout) view.findViewById(R.id.d3);
            this.rle1 = (RelativeLayout) view.findViewById(R.id.e1);
            this.rle2 = (RelativeLayout) view.findViewById(R.id.e2);

            this.rlf0 = (RelativeLayout) view.findViewById(R.id.f0);
            this.rlf1 = (RelativeLayout) view.findViewById(R.id.f1);
            this.rlf2 = (RelativeLayout) view.findViewById(R.id.f2);
            this.rlg0 = (RelativeLayout) view.findViewById(R.id.g0);
            this.rlg1 = (RelativeLayout) view.findViewById(R.id.g1);
            this.rlg2 = (RelativeLayout) view.findViewById(R.id.g2);
            this.rla0 = (RelativeLayout) view.findViewById(R.id.a0);
            this.rla1 = (RelativeLayout) view.findViewById(R.id.a1);
            this.rla2 = (RelativeLayout) view.findViewById(R.id.a2);
            this.rlb0 = (RelativeLayout) view.findViewById(R.id.b0);
            this.rlb1 = (RelativeLayout) view.findViewById(R.id.b1);
            this.rlb2 = (RelativeLayout) view.findViewById(R.id.b2);

            this.ivc3 = (ImageView) view.findViewById(R.id.ivc3);
            this.iva2 = (ImageView) view.findViewById(R.id.iva2);
            this.ivf0 = (ImageView) view.findViewById(R.id.ivf0);
            this.iva0 = (ImageView) view.findViewById(R.id.iva0);
            this.ivc1 = (ImageView) view.findViewById(R.id.ivc1);
        }
    }

}
