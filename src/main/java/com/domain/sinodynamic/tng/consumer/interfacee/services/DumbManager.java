package com.domain.sinodynamic.tng.consumer.interfacee.services;

import com.domain.sinodynamic.tng.consumer.servant.Servant;

/**
 * A servant with no work of its own (key Servants.DUMB_MANAGER).
 */
public interface DumbManager extends Servant {
}
