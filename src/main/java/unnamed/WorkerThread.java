/*
 * Runs one task on its own thread, chosen by taskId. The constructor stores the task id and a
 * target. run casts the target to the type that task expects and makes one call, such as starting
 * the camera, a download or a file operation. Id 9 and any id without a case do nothing.
 */
package unnamed;

public final class WorkerThread extends Thread {
   private Object target = null;
   private int taskId = 0;

   /**
    * The target must have the type the task expects, or run throws ClassCastException; tasks that
    * call static methods ignore it.
    */
   public WorkerThread(int taskId, Object target) {
      this.taskId = taskId;
      this.target = target;
   }

   public final void run() {
      switch(this.taskId) {
         case 0:
            ContextHelper.startDefault();
            break;
         case 1:
            ContextHelper.stop();
            break;
         case 2:
            ContextHelper.process((Page)this.target);
            break;
         case 3:
            ((Downloader)this.target).execute();
            break;
         case 4:
            ((Downloader)this.target).cancel();
            break;
         case 5:
            ((FileBrowser)this.target).finishCopy();
            break;
         case 6:
            ((FileBrowser)this.target).applyRename();
            break;
         case 7:
            ((FileBrowser)this.target).deleteSelected();
            break;
         case 8:
            ContextHelper.flush();
            break;
         case 9:
            break;
         case 10:
            BrowserScreen.sendPendingSms();
            break;
         case 11:
            ((ContentHolder)this.target).load();
            break;
         case 12:
            // Priority 3 is below Thread.NORM_PRIORITY (5).
            this.setPriority(3);
            ((BrowserScreen)this.target).openDownload(((BrowserScreen)this.target).getCurrentTab().getActivePage());
            break;
         case 13:
            InputHandler.getInstance().idleLoop();
            break;
         case 14:
            ((CameraCanvas)this.target).startCapture();
            break;
         case 15:
            ((CameraCanvas)this.target).captureSnapshot();
            break;
         case 19:
            SelectionManager.getInstance().runScrollLoop();
            break;
         case 20:
            // Task 20 takes an Object[] holding a FileBrowser, a Page and a String, in that order.
            Object[] args = (Object[])this.target;
            ((FileBrowser)args[0]).loadFolder((Page)args[1], (String)args[2]);
            break;
         case 24:
            TextEditor.getInstance().cursorLoop();
            break;
         case 26:
            // Loads and then saves the session; any exception ends the task quietly.
            try {
               BrowserScreen.getInstance().session.load();
               BrowserScreen.getInstance().session.save(true, false);
            } catch (Exception e) {
            }
            break;
         default:
            break;
      }

   }
}
