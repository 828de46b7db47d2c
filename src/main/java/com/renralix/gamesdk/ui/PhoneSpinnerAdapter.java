package com.renralix.gamesdk.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralix.gamesdk.common.AccountMatcher;

import app.res2.LayoutRes;
import app.res2.ViewIds;

import model.AccountRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the recent-account spinner. The selected item (layout_recent_item) shows the account
 * in recent_account_input and an expand arrow; each dropdown row carries a delete button that
 * reports its position to the listener.
 */
public class PhoneSpinnerAdapter extends BaseAdapter {

    /** Receives the position whose delete button was tapped. */
    public interface OnDeleteListener {
        void onDelete(int position);
    }

    private final PhoneSpinner spinner;
    /**
     * A copy, because callers pass their own list and then change it before calling setItems.
     */
    private final List<AccountRecord> items = new ArrayList<>();
    private OnDeleteListener listener;
    private boolean expanded;

    public PhoneSpinnerAdapter(PhoneSpinner spinner, ArrayList<AccountRecord> accounts) {
        this.spinner = spinner;
        if (accounts != null) {
            items.addAll(accounts);
        }
    }

    public void setListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the shown accounts with a copy of the given list and refreshes the views.
     */
    public void setItems(List<AccountRecord> accounts) {
        List<AccountRecord> copy = accounts == null ? new ArrayList<>() : new ArrayList<>(accounts);
        items.clear();
        items.addAll(copy);
        notifyDataSetChanged();
    }

    /**
     * Whether the dropdown is open; the selected item's arrow follows it on the next bind.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AccountRecord getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(spinner.getContext()).inflate(LayoutRes.layout_recent_item, parent, false);
        TextView input = view.findViewById(ViewIds.recent_account_input);
        if (input != null) {
            input.setText(displayName(getItem(position)));
        }
        ImageView expandIcon = view.findViewById(ViewIds.img_expand);
        if (expandIcon != null) {
            // Same angles as PhoneSpinner.setDropdownShown: 0 while open, 180 while collapsed.
            expandIcon.setRotationX(expanded ? 0f : 180f);
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(spinner.getContext())
                        .inflate(LayoutRes.renralix_sdk_spinner_dropdown_item, parent, false);
        TextView name = view.findViewById(ViewIds.renralix_sdk_recent_item_phone);
        if (name != null) {
            name.setText(displayName(getItem(position)));
        }
        View delete = view.findViewById(ViewIds.renralix_sdk_recent_item_delete);
        if (delete != null) {
            delete.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDelete(position);
                }
            });
        }
        return view;
    }

    /**
     * Phone logins show the stored phone number; other logins show the user name, falling back to
     * the account.
     */
    private static String displayName(AccountRecord record) {
        if (record == null) {
            return "";
        }
        String account = record.getAccount();
        String userName = record.getUserName();
        if (AccountMatcher.isPhoneType(record.getChannel()) && !TextUtils.isEmpty(account)) {
            return account;
        }
        if (!TextUtils.isEmpty(userName)) {
            return userName;
        }
        return account == null ? "" : account;
    }
}
