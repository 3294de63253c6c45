/*
 * Fits conversation entries into RowAdapter's rows. The partner's display name is the title. The
 * last message, run through MessageParser.parse with a null context, is the second line. The
 * avatar is looked up under "avatars/" when it is a bare filename. A tap goes to the listener
 * given in the constructor.
 */
package com.evrovel.myapplication.ui;

import com.evrovel.myapplication.models.Dialog;

import java.util.List;

public class DialogAdapter extends RowAdapter<Dialog> {

    public interface OnDialogClickListener {
        void onDialogClick(Dialog dialog);
    }

    private final OnDialogClickListener listener;

    public DialogAdapter(List<Dialog> dialogs, String baseUrl, OnDialogClickListener listener) {
        super(dialogs, baseUrl);
        this.listener = listener;
    }

    public void setDialogs(List<Dialog> dialogs) { setItems(dialogs); }

    @Override String title(Dialog dialog) { return dialog.getDisplayName(); }
    @Override String subtitle(Dialog dialog) { return MessageParser.parse(null, dialog.lastMessage); }
    @Override String image(Dialog dialog) { return dialog.avatar; }
    @Override String folder() { return "avatars/"; }
    @Override void onClick(Dialog dialog) { listener.onDialogClick(dialog); }
}
