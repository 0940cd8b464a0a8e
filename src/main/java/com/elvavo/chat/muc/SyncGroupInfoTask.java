/*
 * Fetches the current group info for one room over the connection's channel and applies it with
 * the inherited syncGroup. The result goes to the Listener as a single success flag: true only
 * after a GroupInfoResponse has been applied. A missing channel, a response of another type, an IQ
 * error or a send status other than NO_ERROR each report false.
 */
package com.elvavo.chat.muc;

import android.support.annotation.NonNull;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.GroupInfoRequest;
import com.elvavo.chat.packet.GroupInfoResponse;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.type.ElvavoError;

import javax.annotation.Nonnull;

public class SyncGroupInfoTask extends SyncGroupTask implements Runnable {

    private static final String TAG = SyncGroupInfoTask.class.getSimpleName();

    private IElvavoConnect elvavoConnect;
    private String roomId;
    private Listener listener;

    public SyncGroupInfoTask(@NonNull IElvavoConnect elvavoConnect, @Nonnull String roomId, @NonNull Listener listener) {
        this.elvavoConnect = elvavoConnect;
        this.roomId = roomId;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The channel is read when the task runs, not when it is built, so the task reflects the
        // connection state at run time.
        ElvavoChannel elvavoChannel = elvavoConnect.getChannel();
        if (elvavoChannel == null) {
            Log.e(TAG, "elvavoChannel is null! Cannot sync group info!");
            listener.onSyncComplete(false);
        } else {
            int ret = elvavoChannel.sendIQ(new GroupInfoRequest(roomId), new ElvavoIQCallback() {
                @Override
                public void complete(String requestID, ElvavoIQ responseStanza) {
                    // Any response that is not a GroupInfoResponse counts as failure, and nothing
                    // is applied.
                    if (responseStanza instanceof GroupInfoResponse) {
                        GroupInfoResponse groupInfoResponse = (GroupInfoResponse) responseStanza;
                        // The group is applied before the listener is told of success, so the
                        // listener sees the updated state.
                        syncGroup(groupInfoResponse.getGroup());
                        listener.onSyncComplete(true);
                    } else {
                        Log.e(TAG, "Received invalid response! roomId = " + roomId);
                        listener.onSyncComplete(false);
                    }
                }

                @Override
                public void error(ElvavoIQ requestStanza) {
                    Log.e(TAG, "Failed to sync group info! roomId = " + roomId);
                    listener.onSyncComplete(false);
                }
            });

            // A send that does not return NO_ERROR is reported as failure right away, separately
            // from the IQ callbacks.
            if (ret != ElvavoError.NO_ERROR.code()) {
                listener.onSyncComplete(false);
            }
        }
    }

    public interface Listener {
        void onSyncComplete(boolean success);
    }
}
