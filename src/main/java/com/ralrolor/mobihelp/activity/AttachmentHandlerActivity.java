package com.ralrolor.mobihelp.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.e.image.ImageCallback;
import com.ralrolor.mobihelp.e.image.UriBitmapTask;

/**
 * Confirms an image picked in a conversation: shows a preview of the scaled copy with a message
 * box, and sends both as a reply (AttachmentSendClickListener). Started with the picked Uri as data
 * and the "ticket_id" extra.
 */
public class AttachmentHandlerActivity extends BaseActionBarActivity implements ImageCallback {

    String ticketId;
    /** Path of the scaled copy made by UriBitmapTask. */
    String attachmentPath;
    EditText messageInput;

    View.OnClickListener sendClickListener = new AttachmentSendClickListener(this);

    private ImageView previewView;
    private View sendView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ticketId = getIntent().getStringExtra("ticket_id");

        setContentView(R.layout.mobihelp_activity_attachment_handler);
        MobihelpUtils.setupActionBar(this, R.string.mobihelp_activity_title_attachment);
        MobihelpUtils.addPoweredByFooter(this);

        previewView = (ImageView) findViewById(R.id.mobihelp_attachment_preview);
        messageInput = (EditText) findViewById(R.id.mobihelp_attachment_message_input);
        sendView = findViewById(R.id.mobihelp_conversation_send_image_view);
        sendView.setOnClickListener(sendClickListener);
        // Sending waits for the scaled copy.
        sendView.setEnabled(false);

        new UriBitmapTask(this, this).execute(getIntent().getData().toString());
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String filePath) {
        attachmentPath = filePath;
        previewView.setImageBitmap(bitmap);
        sendView.setEnabled(true);
    }

    @Override
    public void onImageLoadFailed() {
        Toast.makeText(this, R.string.mobihelp_error_attachment_failed, Toast.LENGTH_SHORT).show();
        finish();
    }
}
