/*
 * Grid of a chat room's image and video items, opened with the room id, type and name. Each resume
 * runs the same media query and JPEG, PNG and MP4 filter as the pager on an IO thread and passes
 * the result to the grid adapter on the main thread. Tapping an item opens the pager focused on
 * that message, passing the room extras along.
 */
package com.elvavo.elvavo.mediagallery;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ChatRoomMediaGridActivity extends BaseActivity implements ChatRoomMediaGridAdapter.GridImageItemCallback {

    private static final String TAG = "ChatRoomMediaGridActivity";
    private GridView gridView;
    private String roomId;
    private ElvavoChatType roomType;
    private String roomName;

    private ChatRoomMediaGridAdapter gridAdapter;
    private M800MessageFileManager fileManager;
    private CompositeSubscription subscriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /*
            call method on the super class
         */
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mediagallery_grid);

        Bundle extras = getIntent().getExtras();
        // Extras are read without a null check, so the starting intent must carry roomId, type and
        // roomName.
        roomId = extras.getString("roomId");
        roomType = (ElvavoChatType) extras.getSerializable("type");
        roomName = extras.getString("roomName");

        gridView = (GridView)findViewById(R.id.gridview);
        View view = findViewById(R.id.gridview_main_layout);
        view.setBackgroundColor(Color.WHITE);

        fileManager = M800MessageFileManager.getInstance();
        subscriptions = new CompositeSubscription();

        // The adapter is handed this activity's subscriptions, which onDestroy unsubscribes.
        gridAdapter = new ChatRoomMediaGridAdapter(this, fileManager, subscriptions);
        gridView.setAdapter(gridAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(false);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.bar_icon_back);

        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(R.string.GALLERY_THUMBNAILS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation behaves as back, returning to whatever started the grid.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(String messageId) {

        // The messageId extra makes the pager open on the tapped item; the other extras let it
        // query the same room.
        Intent intent = new Intent(this, ChatRoomCaptionMediaPagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("roomId", roomId);
        bundle.putSerializable("type", roomType);
        bundle.putString("roomName", roomName);
        bundle.putString("messageId", messageId);
        intent.putExtras(bundle);
        // CLEAR_TOP finishes the activities above an existing pager instance, so moving between
        // grid and pager does not keep stacking new screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Reloading on each resume picks up deletions made in the pager.
        loadMediaMessages();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Drops any query still in flight so its result is not applied to a destroyed activity.
        subscriptions.unsubscribe();

    }

    private void loadMediaMessages(){

        // The query runs on an IO scheduler and the result is applied on the main thread.
        Subscription subscription = Observable.fromCallable(new Callable<List<DBChatMessageView>>() {
            @Override
            public List<DBChatMessageView> call() throws Exception {
                return queryMediaMessages();
            }

            public List<DBChatMessageView> queryMediaMessages(){

                List<DBChatMessageView> messages = ManagedObjectFactory.ChatMessageView
                        .listChatMessages(roomId, Integer.MAX_VALUE, false,
                                new IM800Message.MessageContentType[]{IM800Message.MessageContentType.image,
                                        IM800Message.MessageContentType.video});

                List<DBChatMessageView> filtered = new ArrayList<>();
                for (DBChatMessageView message : messages) {
                    EmbeddedFile file = message.getEmbeddedFile();
                    String mimeType = file != null ? file.getMimeType() : null;
                    // Same filter as the pager: only image/jpeg, image/png or video/mp4, ignoring
                    // case; entries without a file or type are left out.
                    if (!TextUtils.isEmpty(mimeType)
                            && (mimeType.equalsIgnoreCase("image/jpeg")
                            || mimeType.equalsIgnoreCase("image/png")
                            || mimeType.equalsIgnoreCase("video/mp4"))) {
                        filtered.add(message);
                    }
                }

                return filtered;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<DBChatMessageView>>() {
            @Override
            public void call(List<DBChatMessageView> messageViews) {
                showMessages(messageViews);
            }

            public void showMessages(List<DBChatMessageView> messageViews) {
                // An empty result is passed on unchanged; unlike the pager, the grid stays open
                // with no items.
                gridAdapter.setMessages(messageViews);
            }

        });

        subscriptions.add(subscription);

    }


}
