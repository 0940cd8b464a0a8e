/*
 * Base for one profile update operation: subclasses implement doUpdate against an optional
 * connection, reading their input from the Bundle set through setData and uploading through the
 * mass-market service given at construction.
 */
package com.m800.sdk.user.impl;

import android.os.Bundle;

import com.m800.sdk.common.M800PacketError;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;

import javax.annotation.Nullable;

abstract class UpdatePatch {

    private static final String TAG = UpdatePatch.class.getSimpleName();

    abstract M800PacketError doUpdate(@Nullable IElvavoConnect connect);

    private Bundle data;
    private ElvavoConnectMassMarket massMarket;

    UpdatePatch(ElvavoConnectMassMarket massMarket) {
        this.massMarket = massMarket;
    }

    /**
     * Subclasses override this to report their own simple class name.
     */
    String getPatchName() {
        return TAG;
    }

    public Bundle getData() {
        return data;
    }

    public void setData(Bundle data) {
        this.data = data;
    }

    final ElvavoConnectMassMarket getMassMarket() {
        return massMarket;
    }
}
