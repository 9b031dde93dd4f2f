package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import ui.ConnectionsActivity;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.MeshPeer;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;

/**
 * One long-click listener class shared by two adapters; kind picks how the owner and target are
 * cast.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final RecyclerView.Adapter owner;
    public final Object target;

    public ItemLongClickListener(RecyclerView.Adapter owner, Object target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    // Kind 0 handles a peer row of PeerListAdapter; any other kind a rule row of RouteListAdapter.
    @Override
    public final boolean onLongClick(View view) {
        RecyclerView.Adapter adapter = this.owner;
        Object item = this.target;
        switch (this.kind) {
            case 0:
                // Kind 0 requires the owner to be a PeerListAdapter and the target a PeerInfo,
                // otherwise the casts throw.
                ConnectionsActivity mainScreen = ((PeerListAdapter) adapter).screen;
                MeshPeer peerInfo = (MeshPeer) item;
                String title;
                // Falls back to the id for the title when the name is empty, matching the row
                // title.
                if (peerInfo.name.isEmpty()) {
                    title = peerInfo.id;
                } else {
                    title = peerInfo.name;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mainScreen.getContext());
                builder.setTitle(title);
                CharSequence[] items = {mainScreen.text(R.string.mesh_consent_block), mainScreen.text(R.string.mesh_consent_allow)};
                // The dialog's item choices go to DialogClickListener with mode 3, which receives
                // the peer.
                DialogClickListener clickListener = new DialogClickListener(mainScreen, peerInfo, 3);
                builder.setItems(items, clickListener);
                builder.setNegativeButton(R.string.not_now, null);
                builder.show();
                return true;
            default:
                ConnectionsActivity mainScreen2 = ((RouteListAdapter) adapter).screen;
                RuleLine ruleLine = (RuleLine) item;
                // Only custom rule lines open a menu, yet the long click is consumed either way.
                if (ruleLine.custom) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(mainScreen2.getContext());
                    String keyword = ruleLine.getKeyword();
                    builder2.setTitle(keyword);
                    builder2.setMessage(ruleLine.raw);
                    // The neutral button deletes the rule line (action 1) and the positive one edits it
                    // (action 0).
                    DialogActionListener actionClickListener = new DialogActionListener(mainScreen2, ruleLine, 1);
                    builder2.setNeutralButton(R.string.delete, actionClickListener);
                    builder2.setNegativeButton(R.string.cancel, null);
                    builder2.setPositiveButton(R.string.confirm, new DialogActionListener(mainScreen2, ruleLine, 0));
                    builder2.show();
                }
                return true;
        }
    }
}
