// Stand-in for the vivo push SDK's listener of a push switch: the state code, 0 on success.
package com.vivo.push;

public interface IPushActionListener {

    void onStateChanged(int state);
}
