/*
 * Shows the current user's matches as rows and handles the two gestures on each row. Binding turns
 * a user into a name, an age, an optional description, an avatar, a time and a "new" badge. A tap
 * opens the chat with that user and marks the match as seen in shared preferences. A long press
 * asks for confirmation, then asks the server to unmatch. When the server answers, the id goes out
 * through UnmatchCallback and the row is dropped from the list, which is the same list object
 * given to setMatches.
 */
package com.lorrelio.sniper.main.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.chat.ChatActivity;
import com.lorrelio.sniper.chat.ChatAdapter;
import com.lorrelio.sniper.main.matches.callback.UnmatchCallback;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.ConfirmDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class MatchesAdapter extends RecyclerView.Adapter<MatchViewHolder> {
    private final UnmatchCallback callback;
    private List<UserInformation> matches = new ArrayList<>();
    /**
     * Private "matchesInfo" preferences hold one int flag per user id; the tap handler writes the
     * flag and the bind step reads it.
     */
    private final SharedPreferences prefs;
    private final Context context;

    public MatchesAdapter(Context context, UnmatchCallback callback){
        this.callback = callback;
        this.prefs = MyApplication.getAppContext().getSharedPreferences("matchesInfo", Context.MODE_PRIVATE);
        this.context = context;
    }

    @Override
    public MatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_matches, parent, false);
        return new MatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MatchViewHolder holder, int position) {
        final UserInformation user = matches.get(position);

        String birthYear = user.getBirthYear();
        // Only the first four characters are kept, so a longer birth string that starts with the
        // year still parses; a shorter string is parsed whole.
        if(birthYear.length() >= 4){
            birthYear = birthYear.substring(0, 4);
        }

        // The age is the current calendar year minus the birth year, with no check on whether the
        // birthday has passed this year.
        String age = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthYear));
        holder.name.setText(String.valueOf(user.getName()));
        holder.age.setText(age);

        String signature = user.getDesc();
        if(signature == null || "".equals(signature)){
            holder.desc.setVisibility(View.GONE);
        }else{
            holder.desc.setVisibility(View.VISIBLE);
            holder.desc.setText(signature);

        }
        if(user.getAvatar() != null && !"".equals(user.getAvatar())){
            // The avatar is scaled to 48 by 48 dp, converted to pixels. With no avatar URL the
            // placeholder drawable is loaded, so a recycled row does not keep the last user's
            // picture.
            PicassoUtils.with(context)
                    .load(user.getAvatar())
                    .placeholder(R.drawable.placeholder)
                    .transform(new PicassoUtils.RatioTransformation(new int[]{PixelUtils.getPxByDp(48), PixelUtils.getPxByDp(48)}))
                    .into(holder.icon);
        }else{
            Picasso.get()
                    .load(R.drawable.placeholder)
                    .into(holder.icon);
        }


        // The stored time is a numeric string, parsed as a long before ChatAdapter formats it.
        String stringTime = ChatAdapter.formatTime(Long.parseLong(user.getTime()));
        holder.time.setText(stringTime);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChatActivity.class);
                // The chat screen gets the user's IM user name under the "identify" extra, and the
                // match is then marked with 1 under its user id.
                intent.putExtra("identify", user.getImUsername());
                context.startActivity(intent);
                prefs.edit().putInt(user.getId(),1).apply();
            }
        });

        // A missing key reads as 0, so a match never tapped shows the badge. After a tap stores 1,
        // the next bind makes the badge INVISIBLE, which keeps its space in the row.
        int value = prefs.getInt(user.getId(), 0);
        holder.newBadge.setVisibility(value == 0 ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ConfirmDialog.show(user.getName(), false, context, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        // The request runs on the io scheduler and its result is observed on the
                        // main thread, where the list and the adapter may be changed.
                        RESTfulFactory.getInstance().create(DataService.class).unMatches(user.getId())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JSONObject>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                    }

                                    @Override
                                    public void onNext(JSONObject jsonObj) {
                                        Log.e("msc", "jsonObj = " + jsonObj);
                                        callback.onUnmatched(user.getId());
                                        matches.remove(user);
                                        notifyDataSetChanged();
                                    }
                                });
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // The long press is consumed, so lifting the finger does not also click the row.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null or empty list, otherwise the list's size.
        return (matches != null && matches.size() > 0) ? matches.size() : 0;
    }

    public void setMatches(List<UserInformation> matches){
        // The caller's list is kept, not copied, so the removals made on unmatch change that list
        // too.
        this.matches = matches;
        notifyDataSetChanged();
    }
}
