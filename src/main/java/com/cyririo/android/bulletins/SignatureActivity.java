/*
 * Collects a handwritten signature for one bulletin and returns the path of a PNG of it. onCreate
 * needs a contact extra and a bulletin id, and otherwise finishes at once. Continue draws the
 * signature view onto a white bitmap, writes it as a PNG to the file BulletinServiceRetrofit gives
 * for that bulletin and returns the path under EXTRA_SIGNATURE_FILE with RESULT_OK. Cancel returns
 * RESULT_CANCELED.
 */
package com.cyririo.android.bulletins;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.bulletins.model.Bulletin;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ClientErrorCodes;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.retrofitservices.BulletinServiceRetrofit;
import com.cyririo.android.views.SignatureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureActivity extends NotificationActionBarActivity {
    /**
     * The key is the simple class name followed by "extraSignature".
     */
    public static final String EXTRA_SIGNATURE_FILE = SignatureActivity.class.getSimpleName()  + "extraSignature";
    private UserContact userContact;
    private int bulletinId;

    @InjectView(R.id.signatureView)
    SignatureView signatureView;

    @InjectView(R.id.signatureClearButton)
    ImageButton clearButton;

    @InjectView(R.id.userNameText)
    TextView userNameText;

    @InjectView(R.id.cancelButton)
    Button cancelButton;

    @InjectView(R.id.continueButton)
    Button continueButton;

    @InjectView(R.id.agreementText)
    TextView agreementText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bulletin_signature_layout);
        ButterKnife.inject(this);

        userContact = getIntent().getParcelableExtra(UserContact.EXTRA_CONTACT);
        // -1 stands for a missing id and is rejected by the check below.
        bulletinId = getIntent().getIntExtra(Bulletin.EXTRA_ID, -1);
        if (userContact == null || bulletinId == -1){
            Toast.makeText(this, "Invalid values",Toast.LENGTH_SHORT).show();
            finish();
            // The return keeps setText from running with a null contact after finish.
            return;
        }
        userNameText.setText(userContact.getFullName());
    }

    @OnClick(R.id.signatureClearButton)
    public void clearSignature(){
        signatureView.clear();
    }

    @OnClick(R.id.cancelButton)
    public void onCancel(){
        setResult(RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.continueButton)
    public void onContinue(){
        // An unsigned view shows a warning and keeps the screen open.
        if (!signatureView.isSigned()){
            Toast.makeText(this, getString(R.string.signature_warning), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            File file = BulletinServiceRetrofit.getInstance().getOrCreateSignatureFile(bulletinId);
            // The bitmap matches the view's current size, so the PNG has the same pixels as the
            // view on screen.
            Bitmap mBitmap = Bitmap.createBitmap(  signatureView.getWidth(), signatureView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mBitmap);
            // The canvas is filled white first, so areas left transparent become white in the PNG.
            canvas.drawColor(Color.WHITE);
            signatureView.draw(canvas);
            FileOutputStream out = new FileOutputStream(file);
            try {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }

            Intent intent = new Intent();
            intent.putExtra(EXTRA_SIGNATURE_FILE, file.getPath());
            // The result is set only on the success path; after an exception no result is set, so
            // the caller sees Android's default RESULT_CANCELED.
            setResult(RESULT_OK, intent);
        } catch (FileNotFoundException e) {
            CyririoErrorHelper.logExceptionAndDisplayClientErrorToast(e, this, ClientErrorCodes.ClientError.FileNotFound);

        } catch (IOException e) {
            CyririoErrorHelper.logExceptionAndDisplayClientErrorToast(e, this, ClientErrorCodes.ClientError.CouldntCreateFile);

        } finally {
            // Finishes in every outcome once the signature check has passed, including after an
            // error toast.
            finish();
        }
    }

}
