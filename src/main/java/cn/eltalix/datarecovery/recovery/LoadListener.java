/*
 * Callback for copy results: onResult receives the code from 1 to 6 that CopyThread sent through
 * CopyHandler.
 */
package cn.eltalix.datarecovery.recovery;

/**
 * 跨页面通信接口
 */
public interface LoadListener {
    void onResult(int result);
}
