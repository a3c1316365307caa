/*
 * Wipes the system clipboard and reports a clipboard entry for the privacy scan. clear overwrites
 * the primary clip many times and then leaves an empty one. get builds the ChildItem, which lists
 * the clipboard only when the matching purchase flag is set.
 */
package com.lanrorex.androideraser.shredder.search.data.privacy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.shred.adapters.SessionIdentifierGenerator;

public class ClipBoard {

    /**
     * Makes 100 writes of generated text, then sets an empty plain-text clip. Any exception,
     * including a failed service lookup, is swallowed, so callers get no signal of failure.
     */
    public static void clear(Context context) {
        try {
            ClipboardManager manager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            if( manager != null ) {
                // Overwrite the clipboard with random entries before emptying it
                for(int i=0; i<100; i++) {
                    manager.setPrimaryClip(ClipData.newPlainText(SessionIdentifierGenerator.nextSessionId(), SessionIdentifierGenerator.nextSessionId()));
                }
                manager.setPrimaryClip(ClipData.newPlainText("", ""));
            }
        } catch (Exception ignore) {
        }
    }

    public static ChildItem get(ClipboardManager manager, Context context, boolean scan, boolean ultraBought) {
        String[] permission = null;
        GroupItem.Header header = new GroupItem.Header(ContextCompat.getDrawable(context, R.mipmap.ic_clipboard), context.getString(R.string.clipboard));
        ChildItem data = new ChildItem(GroupItem.Type.clipboard, header, permission);
        ChildItem.ChildObject[] children = null;

        // The clipboard needs no search. When bought, it gets one child labelled with the
        // clipboard string and holding the single value 0; otherwise children stay null and the
        // reason is notBought.
        if (ultraBought)
        {
            ChildItem.ChildObject childObject = new ChildItem.ChildObject(context.getResources().getString(R.string.clipboard), new Integer[]{0});
            children = new ChildItem.ChildObject[]{childObject};
        }
        data.setChildData(children);

        if (!ultraBought) {
            data.setReason(ChildItem.Reason.notBought);
            return data;
        }

        data.setReason(ChildItem.Reason.success);
        return data;
    }
}
