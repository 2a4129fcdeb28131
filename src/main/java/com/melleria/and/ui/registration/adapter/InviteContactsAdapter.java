/*
 * Builds a flat contact-picker list from a header row, the selected contacts (shown only while
 * expanded), a search row and the remaining unselected contacts that match the search text. Every
 * change, whether new contacts, search text, a selection toggle or expand and collapse, goes
 * through refreshNodes. refreshNodes rebuilds the Node list from mContacts, mSelectedContacts,
 * mIsExpanded and mSearchPattern, then notifies the whole list. Binding, view types and stable ids
 * are all read from that Node list, and the listener is told the current selection after each
 * toggle.
 */
package com.melleria.and.ui.registration.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.helpers.ContactsHelper;
import com.melleria.and.ui.registration.views.InviteContactListItemView;
import com.melleria.and.ui.registration.views.InviteHeaderListItemView;
import com.melleria.and.ui.registration.views.InviteSearchListItemView;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsAdapter extends RecyclerView.Adapter<InviteContactsAdapter.ViewHolder> implements InviteHeaderListItemView.Listener {
    /**
     * View type constants double as Node types; their negatives become the stable ids of the
     * header and search rows.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_SELECTED_CONTACT = 2;
    private static final int TYPE_SEARCH = 3;
    private static final int TYPE_CONTACT = 4;
    /**
     * Null until setContacts is called; while null the list has no rows at all.
     */
    private List<ContactsHelper.Contact> mContacts;
    private final List<ContactsHelper.Contact> mSelectedContacts = new ArrayList<>();
    private final Listener mListener;
    private boolean mIsExpanded = false;
    private String mSearchPattern;
    private List<Node> mNodes;
    private final InviteSearchListItemView.Listener mSearchListener = new InviteSearchListItemView.Listener() {
        @Override
        public void onSearchPatternChanged(String pattern) {
            mSearchPattern = pattern;
            refreshNodes();
        }
    };
    private final InviteContactListItemView.Listener mContactListener = new InviteContactListItemView.Listener() {
        @Override
        public void onSelectContactChanged(ContactsHelper.Contact contact, boolean selected) {
            // Removing first keeps a contact from being listed twice when it is selected again.
            mSelectedContacts.remove(contact);
            if (selected) {
                mSelectedContacts.add(contact);
            }
            refreshNodes();
            if (mListener != null) {
                // The listener receives the adapter's own list, so later toggles change what it
                // holds.
                mListener.onSelectedContactsChanged(mSelectedContacts);
            }
        }
    };

    public InviteContactsAdapter(Listener listener) {
        mListener = listener;
        // Stable ids come from Node.getId, letting the RecyclerView keep row identity across the
        // full rebuilds in refreshNodes.
        setHasStableIds(true);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View view) {
            super(view);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows fill the parent's width and wrap their content in height.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        InviteContactListItemView contactListItem;
        switch (viewType) {
            case TYPE_CONTACT:
            // Selected and unselected contact rows share one view class; binding tells them apart.
            case TYPE_SELECTED_CONTACT:
                contactListItem = new InviteContactListItemView(parent.getContext());
                contactListItem.setListener(mContactListener);
                contactListItem.setLayoutParams(layoutParams);
                return new ViewHolder(contactListItem);
            case TYPE_HEADER:
                InviteHeaderListItemView headerListItem = new InviteHeaderListItemView(parent.getContext());
                // The adapter itself handles the header's expand and collapse request.
                headerListItem.setListener(this);
                headerListItem.setLayoutParams(layoutParams);
                return new ViewHolder(headerListItem);
            case TYPE_SEARCH:
                InviteSearchListItemView searchListItem = new InviteSearchListItemView(parent.getContext());
                searchListItem.setListener(mSearchListener);
                searchListItem.setLayoutParams(layoutParams);
                return new ViewHolder(searchListItem);
            default:
                throw new RuntimeException("Invalid view type");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Node node = mNodes.get(position);
        switch (holder.getItemViewType()) {
            // The search row has no per-position data to bind.
            case TYPE_SEARCH:
                break;
            case TYPE_HEADER:
                ((InviteHeaderListItemView) holder.itemView).setSelection(mSelectedContacts, mIsExpanded);
                break;
            case TYPE_SELECTED_CONTACT:
            case TYPE_CONTACT:
                ((InviteContactListItemView) holder.itemView).setContact(node.mContact, node.mType == TYPE_SELECTED_CONTACT, mSelectedContacts.contains(node.mContact));
                break;
            default:
                throw new RuntimeException("Invalid view type");
        }
    }

    @Override
    public int getItemCount() {
        return mNodes == null ? 0 : mNodes.size();
    }

    public void setContacts(List<ContactsHelper.Contact> contacts) {
        mContacts = contacts;
        refreshNodes();
    }

    private void refreshNodes() {
        // Row order is header, the selected block if expanded, search, then unselected matches.
        // Example: contacts A, B, C with A selected, expanded and no pattern gives header, A,
        // search, B, C, which is 5 rows.
        mNodes = new ArrayList<>();
        if (mContacts != null) {
            mNodes.add(new Node(TYPE_HEADER));
            if (mIsExpanded) {
                for (ContactsHelper.Contact contact : mSelectedContacts) {
                    mNodes.add(new Node(contact, true));
                }
            }
            mNodes.add(new Node(TYPE_SEARCH));
            for (ContactsHelper.Contact contact : mContacts) {
                // Selected contacts never appear below the search row, so when collapsed they are
                // hidden entirely.
                if (match(contact) && !mSelectedContacts.contains(contact)) {
                    mNodes.add(new Node(contact, false));
                }
            }
        }
        notifyDataSetChanged();
    }

    private boolean match(ContactsHelper.Contact contact) {
        // A null pattern matches every contact; otherwise a case-insensitive substring of the name
        // or the phone number matches, so "ann" matches "Joanne".
        return mSearchPattern == null
                || contact.name.toLowerCase().contains(mSearchPattern.toLowerCase())
                || contact.phoneNumber.toLowerCase().contains(mSearchPattern.toLowerCase());
    }

    @Override
    public int getItemViewType(int position) {
        return mNodes.get(position).mType;
    }

    @Override
    public void onToggleSelectedContactRequested() {
        // Calling setContacts with the same list just rebuilds the nodes after the flip.
        mIsExpanded = !mIsExpanded;
        setContacts(mContacts);
    }

    @Override
    public long getItemId(int position) {
        return mNodes.get(position).getId();
    }

    private static class Node {
        private final ContactsHelper.Contact mContact;
        private final int mType;

        private Node(ContactsHelper.Contact contact, boolean selected) {
            mContact = contact;
            mType = selected ? TYPE_SELECTED_CONTACT : TYPE_CONTACT;
        }

        private Node(int type) {
            mContact = null;
            mType = type;
        }

        public long getId() {
            if (mContact != null) {
                // Contact ids must parse as a long. A selected row gets the negated id, so id "42"
                // gives 42 below the search row and -42 in the selected block.
                return mType == TYPE_SELECTED_CONTACT ? -Long.parseLong(mContact.id) : Long.parseLong(mContact.id);
            } else {
                // Header rows get -1 and the search row -3.
                return -mType;
            }
        }
    }

    public interface Listener {
        void onSelectedContactsChanged(List<ContactsHelper.Contact> selection);
    }

    public List<ContactsHelper.Contact> getSelectedContacts() {
        // Returns the adapter's own list, which later selection changes keep updating.
        return mSelectedContacts;
    }
}
