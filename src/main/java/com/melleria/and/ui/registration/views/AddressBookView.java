/*
 * Row view that finds which of the user's phone contacts are already users. On click it checks
 * READ_CONTACTS; if the permission is missing, it asks the host, through RequestContactListener,
 * to request it. The host must then call onRequestPermissionsResult to continue. With permission,
 * all device contacts are posted to the findFriends API and the row shows how many matched. The
 * pending call is held in mSubcription and passed to RetrofitRx.releaseSubscription when the view
 * leaves the window.
 */
package com.melleria.and.ui.registration.views;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melleria.and.R;
import com.melleria.and.helpers.ContactsHelper;
import com.melleria.and.helpers.ErrorHelper;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.User;
import com.melleria.and.ui.registration.models.FindFriendBody;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;

public class AddressBookView extends RowFindMyFriendsView
{

    /**
     * Holds the latest findFriends subscription so onDetachedFromWindow can release it.
     */
    private Subscription        mSubcription;
    private RequestContactListener mListener;

    public AddressBookView(final Context context)
    {
        super(context);
    }

    public AddressBookView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AddressBookView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public AddressBookView(final Context context, final AttributeSet attrs, final int defStyleAttr,
            final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        RetrofitRx.releaseSubscription(mSubcription);
    }

    @Override
    protected void init(final Context context, final AttributeSet attrs)
    {
        // The parent's init runs first. This row then sets the address-book icon and label on the
        // inherited mImage and mText.
        super.init(context, attrs);

        mImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_notebook));
        mText.setText(R.string.networks_find_adressbook);

    }

    @Override
    public void onClick(final View v)
    {
        // Without permission, the row switches to loading and the listener is asked to obtain it.
        // If no listener is set, the click does nothing. With permission, the lookup starts right
        // away.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            if (mListener != null)
            {
                setLoading();
                mListener.requestContactsPermission();
            }
        }
        else
        {
            requestFindFriends();
        }
    }

    /**
     * The host calls this with the permission outcome. A refusal returns the row to the
     * uncompleted state, leaving the loading state set in onClick.
     */
    public void onRequestPermissionsResult(final boolean isGranted)
    {
        if (isGranted)
        {
            requestFindFriends();
        }
        else
        {
            setUncompleted();
        }
    }

    public void setRequestContactListener(final RequestContactListener listener)
    {
        mListener = listener;
    }

    /**
     * ContactsHelper.retrieveContacts runs on the calling thread while the request body is built,
     * before the observable is subscribed.
     */
    private void requestFindFriends()
    {
        setLoading();
        mSubcription = ApiManager.getYonService(getContext())
                                 .findFriends(new FindFriendBody(ContactsHelper.retrieveContacts(getContext())))
                                 .compose(RetrofitRx.prepareForUi())
                                 .subscribe(new Subscriber<List<User>>()
                                 {
                                     @Override
                                     public void onCompleted()
                                     {

                                     }

                                     @Override
                                     public void onError(final Throwable e)
                                     {
                                         // On failure the row returns to uncompleted and
                                         // ErrorHelper reports the error.
                                         setUncompleted();
                                         ErrorHelper.unknownError(getContext(), e);
                                     }

                                     @Override
                                     public void onNext(final List<User> userList)
                                     {
                                         // The row shows the match count, for example 3 for a
                                         // three-user list, and the full list goes to the listener
                                         // if one is set.
                                         setCompleted(userList.size());
                                         if (mListener != null)
                                         {
                                             mListener.onContactFriendsRetrieved(userList);
                                         }
                                     }
                                 });
    }

    public interface RequestContactListener
    {
        void requestContactsPermission();

        void onContactFriendsRetrieved(List<User> users);
    }
}
