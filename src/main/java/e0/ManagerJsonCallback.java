package e0;

import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.application.PuzzDataCallback;
import com.evvivo.nthbe.android.application.PuzzJsonCallback;
import com.evvivo.nthbe.android.constant.PZApi;
import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.dto.UserDto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Answers that change what the data manager keeps. op 0 version: the server's settings, URL map
 * and texts are stored (the callback gets true when a newer build is offered); 1 login, 3 server
 * fetch, 4 payment check: the user in data becomes the current user (with its plan reminders);
 * 2 register: the account exists, the user signs in next.
 */
public class ManagerJsonCallback extends PuzzJsonCallback {

    /** The build of this version, compared with lastest_version_code. */
    public static final int VERSION_CODE = 550;

    private final NthbeDataManager manager;
    private final PuzzDataCallback callback;
    private final int op;

    public ManagerJsonCallback(NthbeDataManager manager, PuzzDataCallback callback, int op) {
        this.manager = manager;
        this.callback = callback;
        this.op = op;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(String responseMessage, JSONObject data) {
        try {
            switch (op) {
                case 0:
                    callback.onSuccess(storeVersion(data));
                    return;
                case 2:
                    callback.onSuccess(responseMessage);
                    return;
                default:
                    UserDto user = JsonDtoReader.read(data.has("user") ? data.getJSONObject("user") : data, UserDto.class);
                    NthbeDataManager.setCurrentUser(user);
                    NthbeDataManager.setupNotifications(manager, user);
                    callback.onSuccess(responseMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure("Decode Response Error!", data);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(String responseMessage, String data) {
        callback.onSuccess(op == 0 ? Boolean.FALSE : responseMessage);
    }

    @Override
    public void onSuccess(String responseMessage, JSONArray data) {
        onSuccess(responseMessage, data.toString());
    }

    @Override
    public void onFailure(String message, JSONObject error) {
        callback.onFailure(message, error);
    }

    private static Boolean storeVersion(JSONObject data) throws Exception {
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("urls".equals(key)) {
                PZApi.setUrls(data.getJSONObject(key));
            } else if ("language".equals(key)) {
                PZLang.setLangs(data.getJSONObject(key));
            } else {
                PZKey.setValueForKey(key, data.getString(key));
            }
        }
        PZKey.setValueForKey("com.calrito.version.timestamp", NthbeDataManager.getCurrentTime());
        return PZKey.longForKey("lastest_version_code") > VERSION_CODE;
    }
}
