/*
 * Kind 0 delivers an exported file to the view model, but only while it is not closed and only if
 * the stored index still equals retryCount. A null file posts MessageUpdater(5) instead. Every
 * other kind treats value as a string resource id and stores that text in AppState.lastMessage,
 * using the application from the UpdateCheckCallback's controller.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;

import java.io.File;
import java.util.function.Consumer;

public final class FileDeliveryConsumer implements Consumer {
    public final int kind;
    public final int value;
    public final Object target;

    public FileDeliveryConsumer(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void accept(Object obj) {
        switch(kind){
            case 0:{
                final MainViewModel viewModel = (MainViewModel) target;
                final int index = value;
                final File file = (File) obj;
                // Stale retry drop
                if (!viewModel.closed) {
                    // Example: a consumer made with index 2 after retryCount has moved to 3 drops
                    // its result.
                    if (index == viewModel.retryCount) {
                        if (file != null)
                        {
                            viewModel.messageLiveData.setValue(file);
                        }
                        else
                        {
                            viewModel.postToMain(new MessageUpdater(viewModel,5));
                        }
                    }
                }
                return;
            }
            default: ((AppState) obj).lastMessage = ((UpdateCheckCallback)target).controller.getApplication().getString(value);
        }
    }
}
