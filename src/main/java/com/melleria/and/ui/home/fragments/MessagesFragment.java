/*
 * Hosts the message list screen: it places a message list fragment of type MESSAGES in a child
 * container and sets up a toolbar whose back icon defers to the activity. An optional message id
 * given to newInstance travels in the arguments and is passed on to the list, which decides how to
 * highlight it.
 */
package com.melleria.and.ui.home.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melleria.and.R;
import com.melleria.and.common.BaseFragment;
import com.melleria.and.helpers.Utils;
import com.melleria.and.models.YonMessage;

public class MessagesFragment extends BaseFragment {

    /**
     * The key is prefixed with the full class name so it cannot clash with other extras in the
     * same bundle.
     */
    private static final String EXTRA_HIGHLIGHT_MESSAGE_ID =
            "com.melleria.and.ui.home.fragments.MessagesFragment.EXTRA_HIGHLIGHT_MESSAGE_ID";

    public static Fragment newInstance(String highlightMessageId) {

        MessagesFragment messagesFragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_HIGHLIGHT_MESSAGE_ID, highlightMessageId);
        messagesFragment.setArguments(args);
        return messagesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        String highlightMessageId = null;
        // Arguments are absent if the fragment was created without newInstance; the highlight id
        // then stays null and the list is built without one.
        Bundle args = getArguments();
        if (args != null) {
            highlightMessageId = args.getString(EXTRA_HIGHLIGHT_MESSAGE_ID);
        }

        // replace rather than add, so a recreated view gets one list fragment in the container
        // instead of a second one stacked on top.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.child_container, YonMessageListFragment.newInstance(YonMessage.Type.MESSAGES, highlightMessageId)).commit();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Status bar padding is applied only from Lollipop on; older versions keep the layout as
        // inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Utils.setPaddingStatusBar(getContext(),view.findViewById(R.id.linear_parent));
        }
        toolbar.setTitle(R.string.activity_message_title);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        // The back icon delegates to the activity's back handling, so it behaves like the system
        // back button.
        toolbar.setNavigationOnClickListener(view1 -> requireActivity().onBackPressed());

    }
}
