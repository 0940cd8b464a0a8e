package com.elvavo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.database.DBStoreTransaction.TransactionState;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * "My collection" of store items is read through StoreTransactionView (transactions joined with
 * their categories).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreTransactionViewTest {

    @After
    public void closeDatabase() {
        ElvavoDB.getDB().close();
    }

    private static void save(String transactionId, String item, TransactionState state) {
        ServerApplying applying = new ServerApplying();
        applying.setTransactionId(transactionId);
        applying.setItem(item);
        applying.setCategories(Collections.singleton("stickers"));
        ManagedObjectFactory.StoreTransaction.updateTransaction(applying, state, true);
    }

    @Test
    public void collectionHoldsClaimedItemsOfTheCategoryOnly() {
        M800DBModuleManager modules = new M800DBModuleManager(new DBModule());
        modules.addModule(new M800SDKCoreModule());
        modules.initialize();
        ElvavoDB.reInitiate(RuntimeEnvironment.getApplication(), modules);

        save("tx-1", "pack-1", TransactionState.Claimed);
        save("tx-2", "pack-2", TransactionState.CheckedOut); // not yet paid: not in the collection

        List<DBStoreTransaction> stickers = ManagedObjectFactory.StoreTransaction.getMyCollectionsList("stickers");
        assertEquals(1, stickers.size());
        assertEquals("tx-1", stickers.get(0).getTransactionId());
        assertTrue(ManagedObjectFactory.StoreTransaction.getMyCollectionsList("themes").isEmpty());
    }
}
