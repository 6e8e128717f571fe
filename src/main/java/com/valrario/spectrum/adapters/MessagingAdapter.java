/*
 * Shows a conversation as message bubbles in a RecyclerView. For each message, onBindViewHolder
 * finds web URLs in the notes, underlines them and colors them blue, then hands them to the host
 * through OpenURLInterface when the bubble is tapped. It also formats the stamp into a time and a
 * date and shows a read status. ConstraintSets place the bubble right or left, depending on
 * whether the sender matches the logged-in name taken from SpectrumApplication. setMessageData
 * swaps the list without notifying the RecyclerView.
 */
package com.valrario.spectrum.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valrario.spectrum.R;
import com.valrario.spectrum.models.responses.messages.MessageModel;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagingAdapter extends RecyclerView.Adapter<MessagingAdapter.ViewHolder> {

    private String TAG = getClass().getSimpleName();
    private ArrayList<MessageModel> mDataset;
    private Context context;
    SpectrumApplication mApplication;
    OpenURLInterface mListener;

    /**
     * Android's built-in web URL pattern. A Pattern can be reused, so one instance serves every
     * bind, and each bind creates its own Matcher.
     */
    Pattern p = Patterns.WEB_URL;

    // Provide a suitable constructor (depends on the kind of dataset)
    public MessagingAdapter(ArrayList<MessageModel> myDataset, Context context, Context listenerContext) {
        mDataset = myDataset;
        // The cast succeeds only when the app's Application object is a SpectrumApplication. Its
        // login response supplies the current user's name, which decides alignment and read
        // status.
        this.mApplication = (SpectrumApplication) context.getApplicationContext();

        try {
            // The listener context, which may differ from the first context, has to implement
            // OpenURLInterface. Otherwise construction fails with a message naming it.
            mListener = (OpenURLInterface) listenerContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(listenerContext.toString()
                    + " must implement OpenURLInterface");
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MessagingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_row, parent, false);

        // Later dpToPx, drawable and color lookups, and the Activity cast for hiding the keyboard,
        // all use this parent context.
        context = parent.getContext();
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MessageModel model = mDataset.get(position);
        String notes = model.getNotes();

        // Declared final so the click listener below can capture the matches found in this bind.
        final ArrayList<String> foundMatches = new ArrayList<>();

        Matcher matcher = p.matcher(notes);

        while (matcher.find()) {
            String matched = matcher.group().trim();

            // A match that begins with a colon after trimming loses that character, so both the
            // stored URL and the highlighted range start after it.
            if (matched.substring(0, 1).equalsIgnoreCase(":")) {
                matched = matched.substring(1);
            }

            foundMatches.add(matched);
        }

        SpannableString spannable = new SpannableString(notes);

        for (String url : foundMatches) {

            int length = url.length();
            // indexOf returns the first occurrence, so a URL that appears twice is styled only at
            // its first position. For example, a 10-character URL first found at index 6 gets
            // spans over 6 to 16, with the end exclusive.
            int idx1 = notes.indexOf(url);
            int idx2 = idx1 + length;

            spannable.setSpan(new UnderlineSpan(), idx1, idx2,
                    0);

            spannable.setSpan(new ForegroundColorSpan(Color.BLUE), idx1, idx2,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.tvBody.setText(spannable);

        holder.clMessageParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no URLs the tap is ignored. One URL is passed as a single vararg. Several
                // URLs are passed as an array, with the count first, which always equals the
                // number of strings.
                if (foundMatches.size() == 0) {
                    return;
                } else if (foundMatches.size() == 1) {
                    mListener.openURL(foundMatches.size(), foundMatches.get(0));
                } else {
                    String[] stringArray = foundMatches.toArray(new String[foundMatches.size()]);

                    mListener.openURL(foundMatches.size(), stringArray);
                }
            }
        });


        String dateTimeStamp = model.getDateTimeStamp();

        // Both time and date are parsed from the same stamp using the pattern MM/dd/yyyy HH:mm. A
        // stamp ending in 14:05 shows as 02:05 PM in an English locale.
        holder.tvTime.setText(Utils.getFormattedDate(dateTimeStamp,
                "MM/dd/yyyy HH:mm",
                "hh:mm a"));

        holder.tvDate.setText(Utils.getFormattedDate(dateTimeStamp,
                "MM/dd/yyyy HH:mm",
                "MM/dd/yyyy"));

        // Shows "Read" when the message counts as delivered for the logged-in name. Otherwise the
        // status is blanked, which also clears text left by a recycled row.
        if (model.wasDelivered(mApplication.getLoginResponse().getMyName())) {
            holder.tvStatus.setText("Read");
        } else {
            holder.tvStatus.setText("");
        }

        // Fresh sets cloned from the current layout on every bind: parentSet places the bubble
        // inside clParent, bubbleSet arranges the text inside the bubble.
        ConstraintSet parentSet = new ConstraintSet();
        ConstraintSet bubbleSet = new ConstraintSet();

        // Cloning copies the views' current constraints, which on a recycled row still include the
        // previous bind's side. That is why the time, date and status anchors are cleared before
        // either branch reconnects them.
        parentSet.clone(holder.clParent);
        bubbleSet.clone(holder.clMessageParent);

        // Outgoing versus incoming is decided by comparing the sender to the logged-in name,
        // ignoring case.
        if (model.getMessageFrom().equalsIgnoreCase(mApplication.getLoginResponse().getMyName())) {
//            outgoing message, align right

            bubbleSet.clear(holder.tvTime.getId(), ConstraintSet.START);
            bubbleSet.clear(holder.tvTime.getId(), ConstraintSet.END);

            bubbleSet.clear(holder.tvDate.getId(), ConstraintSet.START);
            bubbleSet.clear(holder.tvDate.getId(), ConstraintSet.END);

            bubbleSet.clear(holder.tvStatus.getId(), ConstraintSet.START);
            bubbleSet.clear(holder.tvStatus.getId(), ConstraintSet.END);

            // An outgoing bubble is pinned to the right edge with a 72dp left margin, so it never
            // spans the full width.
            parentSet.connect(holder.clMessageParent.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID,
                    ConstraintSet.END, 0);
            parentSet.connect(holder.clMessageParent.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID,
                    ConstraintSet.START, Utils.dpToPx(context, 72));


            bubbleSet.connect(holder.tvBody.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID,
                    ConstraintSet.START, 0);
            bubbleSet.connect(holder.tvBody.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID,
                    ConstraintSet.END, 0);

            holder.tvBody.setGravity(Gravity.END);

            // The footer runs right to left: time at the body's end, date 16dp left of the time,
            // status 16dp left of the date.
            bubbleSet.connect(holder.tvTime.getId(), ConstraintSet.END, holder.tvBody.getId(),
                    ConstraintSet.END, 0);

            bubbleSet.connect(holder.tvDate.getId(), ConstraintSet.END, holder.tvTime.getId(),
                    ConstraintSet.START, Utils.dpToPx(context, 16));

            bubbleSet.connect(holder.tvStatus.getId(), ConstraintSet.END, holder.tvDate.getId(),
                    ConstraintSet.START, Utils.dpToPx(context, 16));

            holder.clMessageParent.setBackground(ContextCompat.getDrawable(context, R.drawable.outgoing_msg_background));
        } else {
//            incoming message, align left

            bubbleSet.clear(holder.tvTime.getId(), ConstraintSet.START);
            bubbleSet.clear(holder.tvTime.getId(), ConstraintSet.END);

            bubbleSet.clear(holder.tvDate.getId(), ConstraintSet.START);
            bubbleSet.clear(holder.tvDate.getId(), ConstraintSet.END);

            bubbleSet.clear(holder.tvStatus.getId(), ConstraintSet.START);
            bubbleSet.clear(holder.tvStatus.getId(), ConstraintSet.END);

            // An incoming bubble mirrors this: pinned to the left edge with a 72dp right margin.
            parentSet.connect(holder.clMessageParent.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID,
                    ConstraintSet.START, 0);
            parentSet.connect(holder.clMessageParent.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID,
                    ConstraintSet.END, Utils.dpToPx(context, 72));

            bubbleSet.connect(holder.tvBody.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID,
                    ConstraintSet.START, 0);
            bubbleSet.connect(holder.tvBody.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID,
                    ConstraintSet.END, 0);

            holder.tvBody.setGravity(Gravity.START);

            // The footer runs left to right: date at the body's start, time 16dp after the date,
            // status 16dp after the time.
            bubbleSet.connect(holder.tvDate.getId(), ConstraintSet.START, holder.tvBody.getId(),
                    ConstraintSet.START, 0);

            bubbleSet.connect(holder.tvTime.getId(), ConstraintSet.START, holder.tvDate.getId(),
                    ConstraintSet.END, Utils.dpToPx(context, 16));

            bubbleSet.connect(holder.tvStatus.getId(), ConstraintSet.START, holder.tvTime.getId(),
                    ConstraintSet.END, Utils.dpToPx(context, 16));

            holder.clMessageParent.setBackground(ContextCompat.getDrawable(context, R.drawable.incoming_msg_background));
        }


        holder.tvBody.setTextColor(ContextCompat.getColor(context, R.color.white));
        holder.tvDate.setTextColor(ContextCompat.getColor(context, R.color.white));
        holder.tvTime.setTextColor(ContextCompat.getColor(context, R.color.white));
        holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.white));

        // Edits to the sets affect the layout only once applied, so both are applied after every
        // connection has been made.
        parentSet.applyTo(holder.clParent);
        bubbleSet.applyTo(holder.clMessageParent);

        holder.clParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping outside the bubble hides the keyboard. The cast requires the
                // RecyclerView's context to be an Activity.
                Utils.hideKeyboard((Activity) context);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        if (mDataset == null)
            return 0;
        else {
            return mDataset.size();
        }
    }

    public MessageModel getItem(int position) {
        return mDataset.get(position);
    }

    /**
     * Only the reference is replaced, so the RecyclerView redraws with the new list only after the
     * caller sends a notify call.
     */
    public void setMessageData(ArrayList<MessageModel> messageData) {
        mDataset = messageData;
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout clParent;
        public ConstraintLayout clMessageParent;
        public TextView tvBody;
        public TextView tvTime;
        public TextView tvDate;
        public TextView tvStatus;

        public ViewHolder(View v) {
            super(v);
            clParent = v.findViewById(R.id.clParent);
            clMessageParent = v.findViewById(R.id.clMessageParent);
            tvBody = v.findViewById(R.id.tvBody);
            tvTime = v.findViewById(R.id.tvTime);
            tvDate = v.findViewById(R.id.tvDate);
            tvStatus = v.findViewById(R.id.tvStatus);
        }
    }

    public interface OpenURLInterface {
        public void openURL(int count, String... url);
    }

}
