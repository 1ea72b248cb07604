/*
 * Keeps two concatenated bitmaps, a user layer and a filter layer, for a current pair of pages
 * (currentIndex and currentIndex + 1), and builds the following pair ahead of time. Subclasses
 * supply per-page bitmaps through getUserImage, getFilterImage and clearCache, and the base joins
 * them with ImageUtility.concatBitmap. CreateImageTask threads build a pair by running one user
 * and one filter AsyncTask and waiting on a two-count latch. A cache build fills the next* fields,
 * and an immediate build fills the current* fields. next() moves the next pair into the current
 * slots, while prev() and refreshCache() drop every bitmap so the pair is rebuilt. invoke() runs a
 * page turn on an InvokeTask thread and shifts GlobalObjects.dragFactor by one page height plus
 * margin, so the view does not jump.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.concurrent.CountDownLatch;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.global.MyProgressDialog;

public abstract class ImageHelper {
    /**
     * Pair starting at currentIndex + 1, built in the background by a cache task and moved into
     * the current fields by next().
     */
    protected Bitmap nextUserCache;
    protected Bitmap nextFilterCache;
    /**
     * Pair starting at currentIndex. It is built lazily by the get*ConcatImage methods or by a
     * non-cache CreateImageTask.
     */
    protected Bitmap currentUserCache;
    protected Bitmap currentFilterCache;
    /**
     * Nothing here assigns size. Every bounds check treats it as the exclusive upper bound of
     * valid page indexes.
     */
    protected int size;
    protected int currentIndex;
    /**
     * Set by startNextCache and reset to null by the cache task itself when it finishes, so a
     * non-null value means a cache build may still be running.
     */
    protected CreateImageTask cacheThread;
    /**
     * Non-null while a current-pair build is in progress. immediatelyDraw uses it to avoid
     * starting a second build.
     */
    protected CreateImageTask currentTask;

    /**
     * Held for the whole of cacheTask, so two cache builds never overlap even if a second thread
     * is started.
     */
    protected Object cacheLockObject = new Object();
    protected MyProgressDialog progressDialog;

    /**
     * The tag carries the current time in milliseconds, so lock waits and task durations can be
     * ordered in the log.
     */
    private void debuglog(String message) {
        Log.d("ImageHelper:" + String.valueOf(System.currentTimeMillis()), message);
    }

    /**
     * Cached bitmaps are dropped before the index changes, so no bitmap built for the old index
     * can be shown for the new one. Dragging then restarts from the origin.
     */
    public void selectObject(int index) {
        refreshCache();
        currentIndex = index;

        GlobalObjects.setupGlobalOffset();

        GlobalObjects.dragFactor = new PointF(0.0f, 0.0f);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // クリーンアップ
    public void unselectObject() {
        // Lets the subclass release the three pages the current and next pairs can touch, then
        // recycles the concatenated bitmaps.
        clearCache(currentIndex);
        if(hasNext()) clearCache(currentIndex + 1);
        if(hasSecond()) clearCache(currentIndex + 2);
        refreshCache();
    }

    /**
     * With size 5 and currentIndex 3, hasNext is true (4 < 5) and hasSecond is false (5 < 5).
     */
    public boolean hasNext() {
        return (currentIndex + 1 < size);
    }

    public boolean hasSecond() { return (currentIndex + 2 < size); }

    public boolean hasPrev() {
        return (currentIndex > 0);
    }

    /**
     * Moves forward one page under the helper's lock. The prebuilt next pair becomes the current
     * pair, so drawing after the turn needs no rebuild when the cache is ready.
     */
    public void next() {
        if(!hasNext()) return;

        debuglog("next Lock.wait");

        synchronized (this) {
            debuglog("next Lock.start");

            // Page currentIndex - 1 is not part of the current or the new pair, so the subclass
            // may free it.
            if(currentIndex > 0) clearCache(currentIndex - 1);

            // The old current bitmaps are recycled before being replaced, because nothing else
            // keeps a reference to them.
            if(currentUserCache!=null) currentUserCache.recycle();
            currentUserCache = nextUserCache;

            if(currentFilterCache!=null) currentFilterCache.recycle();
            currentFilterCache = nextFilterCache;

            nextUserCache = null;
            nextFilterCache = null;

            // The cache was not ready. If a cache thread exists, joining it lets it publish its
            // result, because its targetPage check still matches while currentIndex has not yet
            // been incremented.
            if(currentUserCache==null){
                Log.d("next","currentuserCache isNull");

                if(cacheThread != null){
                    try {
                        Log.d("next","currentUserCache wait");
                        // When no cache thread exists, the current fields stay null and
                        // getUserConcatImage / getFilterConcatImage rebuild them on demand.
                        cacheThread.join();
                        currentUserCache = nextUserCache;
                        nextUserCache = null;
                        currentFilterCache = nextFilterCache;
                        nextFilterCache = null;
                        Log.d("next","currentUserCache completed!!!");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else {
                    Log.d("next","currentThread isNotRunning");
                }
            }
            else{
                Log.d("next","currentuserCache is exists.");
            }

            // The index changes only after the bitmaps are in place, so readers holding the lock
            // never see the new index paired with old bitmaps.
            currentIndex++;

            debuglog("next Lock.end");
            debuglog("currentpage="+String.valueOf(currentIndex));
        }

    }

    /**
     * Moving back shifts the visible pair from (i, i+1) to (i-1, i). Page i+1 drops out, and both
     * cached pairs become invalid.
     */
    public void prev() {
        if(hasPrev()) {
            synchronized (this) {
                if(currentIndex + 1 < size) clearCache(currentIndex+1);
                currentIndex--;
            }
        }
        // Runs outside the index lock. It always discards every cached bitmap and clears
        // currentTask, so the caller must rebuild the current pair afterwards.
        refreshCache();
    }

    /**
     * Recycles and nulls all four bitmaps under the helper's lock. Null checks make repeated calls
     * harmless.
     */
    public void refreshCache() {

        debuglog("refreshCache.Lock.wait");

        synchronized (this){

            debuglog("refreshCache.Lock.start");

            if(currentUserCache != null){
                currentUserCache.recycle();
                currentUserCache = null;
            }
            if(currentFilterCache != null){
                currentFilterCache.recycle();
                currentFilterCache = null;
            }
            if(nextUserCache != null){
                nextUserCache.recycle();
                nextUserCache = null;
            }
            if(nextFilterCache != null) {
                nextFilterCache.recycle();
                nextFilterCache = null;
            }
            // Clearing currentTask here lets a following immediatelyDraw start a new build instead
            // of returning early.
            currentTask = null;
            debuglog("refreshCache.Lock.end");
        }
    }

    /**
     * After refreshCache has cleared currentTask, immediatelyDraw starts a fresh current-pair
     * build with a progress dialog.
     */
    public void refreshAndDraw(View v){
        refreshCache();
        immediatelyDraw(v);
    }

    /**
     * Builds the current pair on a CreateImageTask thread. That task posts invalidate and dialog
     * dismissal back through a Handler created here, so this must be called from a thread with a
     * Looper.
     */
    public void immediatelyDraw(View v){
        //生成中に呼び出された際は何もしない。
        if(currentTask != null){
            Log.d(this.toString(),"すでに動いているのでなにもしない");
            return;
        }

        final MyProgressDialog mpd = new MyProgressDialog(GlobalObjects.getCurrentActivity());
        mpd.show();

        Log.d(this.toString(),"currentTaskはnullである");
        currentTask = new CreateImageTask(currentIndex,false,v,mpd);
        Log.d(this.toString(),"currentTaskはnullでなくなったはず");
        currentTask.start();
    }

    /**
     * Starts building the pair after the current one only when no cache thread is alive, no next
     * cache exists, and a next page exists.
     */
    public void startNextCache(){
        // CacheTaskが動いている場合は何もしない
        if(cacheThread != null && cacheThread.isAlive()) return;

        // キャッシュがすでに存在する場合は何もしない
        if(nextUserCache != null) return;

        // 次ページがない場合も何もしない
        if(!hasNext()) return;

        synchronized (this){
            cacheThread = new CreateImageTask(currentIndex,true);
            cacheThread.start();
        }
    }

    /**
     * On the last page the current image is measured against itself, because there is no following
     * page.
     */
    public ImageUtility.OffsetValues calcCurrentOffset(){
        Bitmap curr,next;
        curr = getUserImage(currentIndex);

        if(hasNext()) next = getUserImage(currentIndex + 1);
        else          next = curr;

        return ImageUtility.calcOffset(curr,next);
    }

    /**
     * Same calculation shifted one page ahead, for the pair a cache task builds.
     */
    protected ImageUtility.OffsetValues calcNextOffset(){
        Bitmap curr,next;
        curr = getUserImage(currentIndex + 1);

        if(hasSecond()) next = getUserImage(currentIndex + 2);
        else            next = curr;

        return ImageUtility.calcOffset(curr,next);
    }

    /**
     * Both height getters ask the subclass for the page bitmap. getNextHeight returns 0 when there
     * is no next page.
     */
    public int getCurrentHeight(){
        return getUserImage(currentIndex).getHeight();
    }

    public int getNextHeight(){
        return hasNext() ? getUserImage(currentIndex + 1).getHeight() : 0;
    }

    /**
     * Subclass hooks. Indexes passed here stay within 0..size-1 whenever the has* guards are
     * respected.
     */
    protected abstract Bitmap getUserImage(int index);

    protected abstract Bitmap getFilterImage(int index);

    protected abstract void clearCache(int index);

    public boolean hasUserCache() {
        return (currentUserCache != null);
    }

    /**
     * True only when both layers of the current pair exist, whereas hasUserCache checks the user
     * layer alone.
     */
    public boolean hasCache() {
        return (currentUserCache != null && currentFilterCache != null);
    }

    /**
     * Builds the current user pair on the calling thread if it is missing. The result stays cached
     * until next, prev or refreshCache replaces or recycles it.
     */
    public Bitmap getUserConcatImage () {
        if(currentUserCache == null) {
            Bitmap curr = getUserImage(currentIndex);

            if(hasNext()) {
                ImageUtility.OffsetValues option = calcCurrentOffset();
                // hasPrev is passed so concatBitmap knows whether a page comes before this pair.
                currentUserCache = ImageUtility.concatBitmap(curr,getUserImage(currentIndex + 1),hasPrev(),option,false);
            }
            else {
                ImageUtility.OffsetValues option = calcCurrentOffset();
                currentUserCache = ImageUtility.concatBitmap(curr,null,hasPrev(),option,true);
            }
        }

        return currentUserCache;
    }

    /**
     * Filter counterpart of getUserConcatImage, built from getFilterImage with the same offsets.
     */
    public Bitmap getFilterConcatImage() {
        if(currentFilterCache == null) {
            Bitmap curr = getFilterImage(currentIndex);

            if(hasNext()) {
                ImageUtility.OffsetValues option = calcCurrentOffset();
                currentFilterCache = ImageUtility.concatBitmap(curr,getFilterImage(currentIndex + 1),hasPrev(),option,true);
            }
            else {
                ImageUtility.OffsetValues option = calcCurrentOffset();
                currentFilterCache = ImageUtility.concatBitmap(curr,null,hasPrev(),option,false);
            }
        }

        return currentFilterCache;
    }

    /**
     * Holds the running InvokeTask. The task sets it back to null at the end of run, and until
     * then further invoke calls are ignored.
     */
    protected Thread task;

    /**
     * Type 1 turns forward and type -1 turns back. Any other value only invalidates the view.
     */
    public void invoke(View v,int type){
        if(task == null) {
            boolean showProgress;
            // A forward turn shows a dialog only when no next cache is ready. For example, with
            // nextUserCache null the wait for the build is visible to the user. A backward turn
            // always rebuilds, so it always shows one.
            if(type == 1){
                if(nextUserCache == null) showProgress = true;
                else showProgress = false;
            }
            else if(type == -1){
                showProgress = true;
            }
            else {
                showProgress = false;
            }

            if(showProgress){
                invokeWait(v,type);
            }
            else{
                // new Handler() binds to the calling thread's Looper, which is where the
                // invalidate is later posted.
                Handler h = new Handler();
                task = new InvokeTask(v,h,null,type,false);
                task.start();
            }

        }
    }

    private void invokeWait(View v,int type){
        if(task == null) {
            Handler h = new Handler();
            final MyProgressDialog mpd = new MyProgressDialog(GlobalObjects.getCurrentActivity());
            mpd.show();
            task = new InvokeTask(v,h,mpd,type,true);
            task.start();
        }
    }


    /**
     * Performs one page turn off the calling thread, then posts invalidate, and optionally dialog
     * dismissal, through the Handler given to it.
     */
    private class InvokeTask extends Thread {

        Handler h;
        private View v;
        MyProgressDialog pd;
        int type;
        boolean needDismiss;

        public InvokeTask(View v,Handler h,MyProgressDialog pd,int type, boolean needDismiss){
            this.v = v;
            this.h = h;
            this.pd = pd;
            this.type = type;
            this.needDismiss = needDismiss;
        }

        @Override
        public void run() {
            debuglog("InvokeTask.start");
            long startTime = System.currentTimeMillis();
            // This lock is on the InvokeTask object itself. The index and bitmap fields are
            // guarded by the helper's lock inside next and prev.
            synchronized (this){
                switch (type){
                    case 1:
                        Log.d("beforeY",String.valueOf(GlobalObjects.dragFactor.y));
                        // The height is read before next(), because it belongs to the page that
                        // scrolls away. dragFactor.y grows by that height plus the margin.
                        int currentHeight = getCurrentHeight();
                        next();
                        GlobalObjects.setupGlobalOffset();
                        GlobalObjects.dragFactor.set(
                                GlobalObjects.dragFactor.x,
                                GlobalObjects.dragFactor.y + currentHeight + ImageUtility.MARGIN_SIZE
                        );
                        Log.d("afterY",String.valueOf(GlobalObjects.dragFactor.y));
                        break;
                    case -1:
                        // prev() drops every cached bitmap, so a build for the new current pair is
                        // started unless one is already running.
                        prev();
                        if(currentTask == null) {
                            currentTask = new CreateImageTask(currentIndex,false);
                            currentTask.start();
                        }
                        try {
                            // Waits for the rebuild so the view is invalidated only after the
                            // current pair exists.
                            currentTask.join();
                        }
                        catch (Exception e){ e.printStackTrace(); }
                        GlobalObjects.setupGlobalOffset();
                        // Here the height is read after prev(), so the offset subtracts the height
                        // of the page now in front, plus the margin.
                        GlobalObjects.dragFactor.set(
                                GlobalObjects.dragFactor.x,
                                GlobalObjects.dragFactor.y - getCurrentHeight() - ImageUtility.MARGIN_SIZE
                        );
                        break;
                }
            }

            if(needDismiss) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("invoke","dismiss");
                        pd.dismiss();
                        v.invalidate();
                    }
                });
            }
            else {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        v.invalidate();
                    }
                });
            }

            long time = System.currentTimeMillis() - startTime;
            Log.d("InvokeTask","Time="+String.valueOf(time)+"msec");
            // Cleared before the posted runnables may have run. invoke accepts a new turn as soon
            // as this thread reaches here.
            task = null;

            debuglog("InvokeTask.end");
        }
    }

    /**
     * Builds one concatenated pair by running a user task and a filter task in parallel. A cache
     * task stores the result in the next fields, and otherwise it goes to the current fields.
     */
    private class CreateImageTask extends Thread {
        public int targetPage;
        private boolean isCacheTask;
        Bitmap tmpUserCache,tmpFilterCache;
        CountDownLatch latch;
        UserImageTask ut;
        FilterImageTask ft;
        View v;
        MyProgressDialog mpd;
        Handler h;

        public CreateImageTask(int targetPage, boolean isCacheTask) {
            this.targetPage = targetPage;
            this.isCacheTask = isCacheTask;

            // Count 2: one countdown from each of the two AsyncTasks' onPostExecute.
            latch = new CountDownLatch(2);
            ut = new UserImageTask(latch);
            ft = new FilterImageTask(latch);
        }

        public CreateImageTask(int targetPage, boolean isCacheTask,View v, MyProgressDialog mpd){
            this(targetPage,isCacheTask);
            this.v = v;
            this.mpd = mpd;
            // Created on the constructing thread, so the dismissal runs back on that thread's
            // Looper.
            h = new Handler();
        }

        @Override
        public void run() {
            if(isCacheTask)
                cacheTask();
            else
                createCurrentImageTask();
        }

        private void cacheTask(){
            // The cache pair covers targetPage+1 and targetPage+2. For example, with targetPage 2
            // it builds pages 3 and 4.
            String target = "[" + String.valueOf(targetPage+1) + "," + String.valueOf(targetPage+2) + "]";
            long start = System.currentTimeMillis();

            debuglog("CacheTask.run Lock.wait " + target);
            synchronized (cacheLockObject) {//キャッシュタスクは同時に１つしか動かさない
                //次ページがない場合は生成しない
                if(hasNext()) {
                    try {
                        ut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        ft.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        latch.await();
                        // The result is published only if the index has not moved while building.
                        // Otherwise it is left unused and only logged.
                        if(targetPage == currentIndex){
                            nextUserCache = tmpUserCache;
                            nextFilterCache = tmpFilterCache;
                        }
                        else {
                            Log.d("CacheTask", "ページインデクスがずれました。create=" + String.valueOf(targetPage) + " current=" + String.valueOf(currentIndex));
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

                String t = String.valueOf(System.currentTimeMillis() - start);
                debuglog("CacheTask.run Lock.end " + target + "[" + t + "]");
                // Cleared while still holding cacheLockObject, which lets startNextCache and
                // next() treat the cache build as finished.
                cacheThread = null;
            }
        }

        public void createCurrentImageTask(){
            long start = System.currentTimeMillis();

            String target = "[" + String.valueOf(targetPage) + "," + String.valueOf(targetPage+1) + "]";

            debuglog("createCurrentImageTask.run Lock.wait " + target);

            try {
                debuglog("createCurrentImageTask.run start " + target);

                ut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                ft.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                debuglog("execute.done");

                // Blocks this thread until both layers are built.
                latch.await();
                if(targetPage == currentIndex){
                    currentUserCache = tmpUserCache;
                    currentFilterCache = tmpFilterCache;
                }
                else {
                    Log.d("CacheTask", "ページインデクスがずれました。create=" + String.valueOf(targetPage) + " current=" + String.valueOf(currentIndex));
                }

                String s = String.valueOf(System.currentTimeMillis() - start);
                debuglog("createCurrentImageTask.run end " + target + "[" + s + "]");
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // Cleared whether or not the build succeeded, so immediatelyDraw can run again.
            currentTask = null;

            // Only the constructor that takes a View sets v, mpd and h. Builds started from
            // InvokeTask pass no view and post nothing.
            if(v != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        v.invalidate();
                        mpd.dismiss();
                    }
                });
            }
        }

        /**
         * Builds the user layer in the background. It counts the shared latch down in
         * onPostExecute, after the result is stored in tmpUserCache.
         */
        private class UserImageTask extends AsyncTask<Void,Void,Boolean> {
            private long startTime;
            private CountDownLatch _latch;
            public UserImageTask(CountDownLatch latch){
                super();
                _latch = latch;
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                startTime = System.currentTimeMillis();

                debuglog("tt.doInBackground,start+isCache?" + String.valueOf(isCacheTask));

                int page = targetPage;
                ImageUtility.OffsetValues offsetValues;

                // A cache task shifts one page ahead and uses the matching offsets, so it pairs
                // pages targetPage+1 and targetPage+2.
                if(isCacheTask){
                    page++;
                    offsetValues = calcNextOffset();
                }
                else {
                    offsetValues = calcCurrentOffset();
                }

                Bitmap imgA = getUserImage(page);
                Bitmap imgB = null;

                // On the last page imgB stays null. page > 0 is the hasPrev value for that page.
                if(page + 1 < size) {
                    imgB = getUserImage(page + 1);
                }

                // The hasPrev value is recomputed for the shifted page, because hasPrev() reads
                // currentIndex rather than this page.
                tmpUserCache = ImageUtility.concatBitmap(imgA,imgB,page > 0,offsetValues,false);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // A build counts down only on a true result, and doInBackground returns true on
                // every path that reaches its end.
                if(result && _latch != null){
                    String s = String.valueOf(System.currentTimeMillis() - startTime);
                    debuglog("user.lacth_countdown[" + s + "]");
                    _latch.countDown();
                }
            }
        }

        /**
         * Filter-layer twin of UserImageTask. It fills tmpFilterCache and counts down the same
         * latch.
         */
        private class FilterImageTask extends AsyncTask<Void,Void,Boolean> {
            private long startTime;
            private CountDownLatch _latch;
            public FilterImageTask(CountDownLatch latch){
                super();
                _latch = latch;
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                debuglog("ft.doInBackground,start+isCache?" + String.valueOf(isCacheTask));

                startTime = System.currentTimeMillis();

                int page = targetPage;
                ImageUtility.OffsetValues offsetValues;

                if(isCacheTask) {
                    page++;
                    offsetValues = calcNextOffset();
                }
                else {
                    offsetValues = calcCurrentOffset();
                }

                Bitmap imgA = getFilterImage(page);
                Bitmap imgB = null;

                // When page is the last index, imgB stays null.
                if(page + 1 < size) {
                    imgB = getFilterImage(page + 1);
                }

                // The final flag is true for the filter layer, where the user layer passes false.
                tmpFilterCache = ImageUtility.concatBitmap(imgA,imgB,page > 0,offsetValues,true);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if(result && _latch != null){
                    String s = String.valueOf(System.currentTimeMillis() - startTime);
                    debuglog("filter.lacth_countdown[" + s + "]");
                    _latch.countDown();
                }
            }
        }
    }

}
