/*
 * Fetches the user's group memberships from the server one page at a time and merges each group
 * into local storage through the inherited syncGroup. run loops: fetchMembershipPage sends a
 * request for up to pageSize groups after a cursor id, then blocks on a latch until
 * MembershipFetchCallback stores the reply. Each page's last item id is saved as the cursor, so a
 * later run continues from there. A short page, a missing cursor, a null or unexpected reply, or
 * an interrupt ends the loop, and the connection's syncing flag is then cleared.
 */
package com.elvavo.chat.muc;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.packet.GroupMembershipRequest;
import com.elvavo.chat.packet.GroupMembershipResponse;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.type.ElvavoError;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.packet.ResultSetPacket;

public class SyncGroupMembershipTask extends SyncGroupTask implements Runnable {

	private static final String logTag = SyncGroupMembershipTask.class.getSimpleName();
	/**
	 * Measured from the start of each request: if fetching and syncing a page took 1200 ms, the
	 * loop sleeps 1800 ms; a page taking 3000 ms or more is not delayed.
	 */
	private static final long minRequestIntervalMs = 3000L;
	private static final int pageSize = 10;
	private IElvavoConnect connection;

	public SyncGroupMembershipTask(@NonNull IElvavoConnect elvavoConnect) {
		this.connection = elvavoConnect;
	}

	@Override
	public void run() {
		Log.d(logTag, "Start...");

		/*
		 * To throttle download rate (and not to clog server), keep a minimum interval between page requests.
		 */

		String afterGroupId = ElvavoDatabase.Chat.UserMembershipLastSyncedGroupId.value();
		// A non-empty stored cursor means an earlier run stopped partway, so the first request
		// starts after that group.
		if (!TextUtils.isEmpty(afterGroupId)) {
			Log.d(logTag, "Continue previous task");
		}
		while (true) {
			long requestTime = System.currentTimeMillis();

			ElvavoIQ response = fetchMembershipPage(afterGroupId);
			if (response == null) {
				Log.e(logTag, "Failed: cannot get response");
				break;
			}

			ElvavoPacketError packetError = response.getPacketError();
			// A packet error is only logged; the type check below decides whether the loop stops.
			if (packetError != null) {
				ElvavoError elvavoError = packetError.getElvavoError();
				Log.e(logTag, "elvavoError: " + elvavoError.name());
			}

			if (!(response instanceof GroupMembershipResponse)) {
				Log.e(logTag, "Failed: invalid response");
				break;
			}

			Set<ChatGroup> chatGroups = ((GroupMembershipResponse) response).getGroups();
			for (ChatGroup chatGroup : chatGroups) {
				syncGroup(chatGroup);
			}

			// The cursor is saved only after the page's groups are synced, so a run cut off
			// mid-page fetches that page again next time.
			ResultSetPacket resultSetPacket = ((GroupMembershipResponse) response).getResultSet();
			String lastItemId = null;
			if (resultSetPacket == null) {
				Log.d(logTag, "ResultSet is missing");
			} else {
				lastItemId = resultSetPacket.getLastItemId();
				if (!TextUtils.isEmpty(lastItemId)) {
					ElvavoDatabase.Chat.UserMembershipLastSyncedGroupId.set(lastItemId);
					Log.d(logTag, "last item is " + lastItemId);
					afterGroupId = lastItemId;
				} else {
					Log.d(logTag, "last item is missing in ResultSet");
				}
			}

			// With pageSize 10, a page of 10 groups continues, while a page of 7 or 0 marks
			// membership as synced and records the finish time.
			if (chatGroups.size() < pageSize) {
				// Finished
				ElvavoDatabase.Chat.UserMembershipSynced.set(true);
				ElvavoDatabase.Chat.UserMembershipLastSyncTime.set(System.currentTimeMillis());
				Log.d(logTag, "Success");
				break;
			}

			if (TextUtils.isEmpty(lastItemId)) {
				// Lack of lastItemId prevents further processing
				Log.d(logTag, "Failed: missing lastItemId)");
				break;
			}

			long waitTime = System.currentTimeMillis() - requestTime;
			if (waitTime < minRequestIntervalMs) {
				try {
					Thread.sleep(minRequestIntervalMs - waitTime);
				} catch (InterruptedException e) {
					// Stop fetching further pages and keep the interrupt status
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		connection.setIsSyncingGroupChatInfo(false);
	}

	/**
	 * @param afterGroupId id of the group after which the page starts
	 * @return fetched page or null
	 */
	private ElvavoIQ fetchMembershipPage(String afterGroupId) {
		ElvavoIQ ret = null;
		GroupMembershipRequest request = new GroupMembershipRequest(pageSize, afterGroupId);
		CountDownLatch latch = new CountDownLatch(1);
		MembershipFetchCallback callback = new MembershipFetchCallback(latch);

		ElvavoChannel channel = connection.getChannel();
		if (channel != null) {
			Log.d(logTag, "Send group membership request, page size: " + pageSize + ", after group id: " + afterGroupId);

			// The thread waits only when sendIQ reports NO_ERROR; otherwise the response is read
			// without waiting.
			if (channel.sendIQ(request, callback) == ElvavoError.NO_ERROR.code()) {
				try {
					latch.await();
				} catch (InterruptedException e) {
					// Returning null here makes run treat the page as failed and stop.
					return ret;
				}
			}

			ret = callback.getResponse();
		}

		return ret;
	}

	/**
	 * complete and error both store the reply and release the latch, so an error reply also wakes
	 * the waiting fetch; the synchronized accessors guard the value shared between the thread that
	 * calls back and the waiting thread.
	 */
	private class MembershipFetchCallback implements ElvavoIQCallback {
		private CountDownLatch latch;
		private ElvavoIQ response;

		private MembershipFetchCallback(CountDownLatch countDownLatch) {
			latch = countDownLatch;
		}

		@Override
		public void complete(String requestId, ElvavoIQ response) {
			setResponse(response);
			latch.countDown();
		}

		@Override
		public void error(ElvavoIQ response) {
			setResponse(response);
			latch.countDown();
		}

		private synchronized void setResponse(ElvavoIQ response) {
			this.response = response;
		}

		private synchronized ElvavoIQ getResponse() {
			return response;
		}
	}
}
