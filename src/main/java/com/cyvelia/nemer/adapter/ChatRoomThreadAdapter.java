/*
 * Binds a list of Message objects to chat rows in a RecyclerView. getItemViewType compares each
 * message's user id with the id given at construction to choose the self or other type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder shows either the text view
 * or the image view by the message's type. The list is kept as passed, not copied, so whatever the
 * caller adds to it appears once the adapter is notified.
 */
package com.cyvelia.nemer.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvelia.nemer.R;
import com.cyvelia.nemer.activities.FullscreenActivity;
import com.cyvelia.nemer.model.Message;

import java.util.ArrayList;

/**
 * Shows the chat: the user's own messages apart from the doctor's, text (type 0) or picture
 * (type 1). Tapping a picture opens it full screen.
 */
public class ChatRoomThreadAdapter extends RecyclerView.Adapter<ChatRoomThreadAdapter.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int SELF = 0, OTHER = 1;
    private Context mContext;
    private ArrayList<Message> messageArrayList;
    /**
     * Id of the signed-in user; messages whose user id equals it are drawn as the user's own.
     */
    private String userId;

    public ChatRoomThreadAdapter(Context mContext, ArrayList<Message> messageArrayList, String userId) {
        this.mContext = mContext;
        this.messageArrayList = messageArrayList;
        this.userId = userId;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView message;
        ImageView image;

        ViewHolder(View view) {
            super(view);
            message = view.findViewById(R.id.message_text);
            image = view.findViewById(R.id.image);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each message needs a user with a non-null id; a null userId field makes every message
        // OTHER, because equals(null) is false.
        return messageArrayList.get(position).getUser().getId().equals(userId) ? SELF : OTHER;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than SELF gets the other-side layout.
        int layout = viewType == SELF ? R.layout.item_chat_self : R.layout.item_chat_other;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Message message = messageArrayList.get(position);
        // Only type 1 counts as a picture; any other type, not just 0, is drawn as text.
        boolean picture = message.getType() == 1;
        // Both visibilities are set on every bind because holders are recycled: a holder that last
        // showed a picture may now get a text message, and the reverse.
        holder.message.setVisibility(picture ? View.GONE : View.VISIBLE);
        holder.image.setVisibility(picture ? View.VISIBLE : View.GONE);
        if (picture) {
            // Glide shows the default thumbnail until the picture from message.getImage() has
            // loaded.
            Glide.with(mContext).load(message.getImage()).placeholder(R.drawable.default_thumbnail).into(holder.image);
            // The listener is set again on each bind, so it captures this position's message and
            // not one left from a recycled holder.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, FullscreenActivity.class);
                    // FullscreenActivity reads the picture's address from the "image" extra.
                    intent.putExtra("image", message.getImage());
                    mContext.startActivity(intent);
                }
            });
        } else {
            holder.message.setText(message.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return messageArrayList.size();
    }
}
