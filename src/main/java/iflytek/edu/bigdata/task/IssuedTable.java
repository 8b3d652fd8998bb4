/*
 * A monitor-based flag: threads calling waitDownload or waitInsertDb block until
 * setDownloadComplete sets downloadComplete and wakes all waiters.
 */
package iflytek.edu.bigdata.task;

public class IssuedTable {
    private Boolean ready = false;

    public Boolean isReady() {
        return ready;
    }

    private Boolean downloadComplete = false;    //下载是否完成，但是不代表下载成功，下载成功需要判断结果

    public synchronized void setDownloadComplete() {
        this.downloadComplete = true;
        notifyAll();
    }

    public synchronized void waitDownload() throws InterruptedException {
        // The loop re-checks the flag after each wake-up, so a spurious wakeup does not release
        // the caller early.
        while (downloadComplete == false) {
            wait();
        }
    }

    public synchronized void waitInsertDb() throws InterruptedException {
        while (downloadComplete == false) {
            wait();
        }
    }
}
