package app.ui;

import android.view.View;

import com.evvivo.nthbe.android.nthbe.domain.MeshPeer;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;

/**
 * One long-click listener class shared by two adapters; kind picks how the owner and target are
 * cast.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final androidx.recyclerview.widget.D_2 owner;
    public final Object target;

    public ItemLongClickListener(androidx.recyclerview.widget.D_2 owner, Object target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    // Kind 0 handles a peer row of PeerListAdapter; any other kind a rule row of RuleAdapter.
    @Override
    public final boolean onLongClick(View view) {
        androidx.recyclerview.widget.D_2 adapter = this.owner;
        Object item = this.target;
        switch (this.kind) {
            case 0:
                // Kind 0 requires the owner to be a PeerListAdapter and the target a PeerInfo,
                // otherwise the casts throw.
                MainScreen mainScreen = ((PeerListAdapter) adapter).screen;
                MeshPeer peerInfo = (MeshPeer) item;
                String title;
                // Falls back to the id for the title when the host is empty, matching the row
                // title.
                if (peerInfo.host.isEmpty()) {
                    title = peerInfo.id;
                } else {
                    title = peerInfo.host;
                }
                androidx.appcompat.app.g builder = new androidx.appcompat.app.g(mainScreen.getContext());
                androidx.appcompat.app.c_2 params = (androidx.appcompat.app.c_2) builder.b;
                params.d = title;
                CharSequence[] items = {mainScreen.getString(2131624269), mainScreen.getString(2131624219)};
                // The dialog's item choices go to DialogClickListener with mode 3, which receives
                // the peer.
                DialogClickListener clickListener = new DialogClickListener(mainScreen, peerInfo, 3);
                params.o = items;
                params.q = clickListener;
                builder.e(2131624270);
                builder.h();
                return true;
            default:
                MainScreen mainScreen2 = ((RuleAdapter) adapter).screen;
                RuleLine ruleLine = (RuleLine) item;
                // Only optional rule lines open a menu, yet the long click is consumed either way.
                if (ruleLine.optional) {
                    androidx.appcompat.app.g builder2 = new androidx.appcompat.app.g(mainScreen2.getContext());
                    String keyword = ruleLine.getKeyword();
                    androidx.appcompat.app.c_2 params2 = (androidx.appcompat.app.c_2) builder2.b;
                    params2.d = keyword;
                    params2.f = ruleLine.raw;
                    // Mode 0 handles the first action button and mode 1 the second, both bound to
                    // the same rule line.
                    ActionClickListener actionClickListener = new ActionClickListener(mainScreen2, ruleLine, 0);
                    params2.k = params2.a.getText(2131624123);
                    params2.l = actionClickListener;
                    builder2.e(2131624039);
                    builder2.f(2131624079, new ActionClickListener(mainScreen2, ruleLine, 1));
                    builder2.h();
                }
                return true;
        }
    }
}
