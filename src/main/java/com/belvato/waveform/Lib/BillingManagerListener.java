/*
 * Callback through which BillingManager delivers its PF_ result codes on the UI thread.
 */
package com.belvato.waveform.Lib;

public interface BillingManagerListener {

        public void purchaseFlowStateListener(int purchaseFlowState);

}
