/*
 * Shows one user's picture in an image view. start() passes the user id; onCreate looks up the
 * picture URL, loads it with Picasso, and a tap on the image goes back.
 */
package com.melleria.and.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;

import com.melleria.and.R;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.User;
import com.squareup.picasso.Picasso;

import rx.Subscription;

public class UserAvatarActivity extends AppCompatActivity {

    private final static String EXTRA_USER_ID = "EXTRA_USER_ID";

    // Resources
    private Subscription mSubscription;

    public static void start(final Context context, final String userId) {
        final Intent intent = new Intent(context, UserAvatarActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_avatar);

        final String userId = getIntent().getStringExtra(EXTRA_USER_ID);

        final ImageView userImage = findViewById(R.id.user_image);
        // The signed-in user gets a different placeholder from everyone else. It shows while
        // loading, on a load error and when the URL lookup fails.
        final @DrawableRes int placeholder = SessionManager.getInstance().userIs(userId) ? R.drawable.ic_profile_plus : R.drawable.ic_profile_default;

        // The lookup is kept in mSubscription so it can be released either on arrival or in
        // onDestroy.
        mSubscription = User.getPictureUrl(userId)
                .compose(RetrofitRx.prepareSingleForUi())
                .subscribe(uri -> {
                    Picasso.get().load(uri)
                            .centerInside()
                            .fit()
                            .placeholder(placeholder)
                            .error(placeholder)
                            .into(userImage);
                    // Released as soon as the URL arrives. onDestroy releases it as well, which
                    // covers a lookup still pending when the screen closes.
                    RetrofitRx.releaseSubscription(mSubscription);
                }, e -> userImage.setImageResource(placeholder));

        // Back button
        userImage.setOnClickListener(view -> onBackPressed());
    }

    @Override
    protected void onDestroy() {
        RetrofitRx.releaseSubscription(mSubscription);
        super.onDestroy();
    }
}
