/*
 * Shows featured users in the inherited user list screen: it sets the toolbar title and supplies
 * the request that loads the list.
 */
package com.melleria.and.ui.home;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import com.melleria.and.R;
import com.melleria.and.io.ApiManager;
import com.melleria.and.models.User;

import java.util.List;

import rx.Observable;

public class FeaturedUserListActivity extends UserListActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeaturedUserListActivity.class));
    }

    @Override
    protected void setTitle(Toolbar toolbar) {
        toolbar.setTitle(R.string.user_list_featured_users);
    }

    @Override
    protected Observable<List<User>> requestUsers(int page) {
        // The page number is not passed on, so every page asks for the same featured-users list.
        return ApiManager.getYonService(this).getFeaturedUsers();
    }

}
