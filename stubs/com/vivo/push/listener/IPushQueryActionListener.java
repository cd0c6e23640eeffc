// Stand-in for the vivo push SDK's listener of a query: the result, or the failure code.
package com.vivo.push.listener;

public interface IPushQueryActionListener {

    void onSuccess(Object result);

    void onFail(Object code);
}
