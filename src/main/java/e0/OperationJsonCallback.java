/*
 * Routes a response to the caller by op, with the three onSuccess overloads feeding into each
 * other. For the page ops 2 and 3, an object is replaced by its "list" array, and that array is
 * read into server or plan records. Everything else falls through to the string overload, which
 * finishes the logout and then answers with the data text for op 0 or the message otherwise.
 */
package e0;

import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.application.PuzzDataCallback;
import com.evvivo.nthbe.android.application.PuzzJsonCallback;
import com.evvivo.nthbe.android.modules.plans.model.PZPlanDto;
import com.evvivo.nthbe.android.modules.servers.model.PZServerDto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Answers handed straight to the caller. op 0 order: the order in data; 4 feedback: the message;
 * 1 logout: the current user is forgotten, then the message; 2 server page, 3 plan page: the rows.
 */
public class OperationJsonCallback extends PuzzJsonCallback {

    private final int op;
    private final PuzzDataCallback callback;

    public OperationJsonCallback(int op, PuzzDataCallback callback) {
        this.op = op;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(String responseMessage, JSONArray data) {
        try {
            // If decoding the rows fails, the caller gets "Decode Response Error!" with no error
            // object.
            if (op == 2) {
                callback.onSuccess(JsonDtoReader.readList(data, PZServerDto.class));
            } else if (op == 3) {
                callback.onSuccess(JsonDtoReader.readList(data, PZPlanDto.class));
            } else {
                // A non-page op that arrives as an array answers through the string overload, so
                // op 0 gets the array's JSON text.
                onSuccess(responseMessage, data.toString());
            }
        } catch (Exception e) {
            callback.onFailure("Decode Response Error!", null);
        }
    }

    @Override
    public void onSuccess(String responseMessage, JSONObject data) {
        if (op == 2 || op == 3) {
            // A missing or non-array "list" becomes an empty array, so the caller gets an empty
            // list rather than an error.
            onSuccess(responseMessage, data.optJSONArray("list") != null ? data.optJSONArray("list") : new JSONArray());
        } else {
            onSuccess(responseMessage, data.toString());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(String responseMessage, String data) {
        if (op == 1) {
            // The user is removed before the callback runs, so the caller already sees the user
            // signed out.
            NthbeDataManager.removeCurrentUser();
        }
        if (op == 2 || op == 3) {
            // A page answered with plain text yields an empty list.
            callback.onSuccess(new ArrayList<>());
        } else {
            callback.onSuccess(op == 0 ? data : responseMessage);
        }
    }

    @Override
    public void onFailure(String message, JSONObject error) {
        callback.onFailure(message, error);
    }
}
