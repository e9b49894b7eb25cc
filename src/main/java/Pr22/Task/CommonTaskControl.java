/*
 * Controls one running process through a module handle: each operation fills a cmPROCESS record
 * with the stored pid, passes its memory to apiHandle.Call, and may read the record back. A pid of
 * 0 means there is no process, so Stop and Wait do nothing. Wait also resets pid to 0, which makes
 * later Stop and Wait calls no-ops.
 */
package Pr22.Task;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.PrIns_2;

import com.sun.jna.Memory;

import java.util.logging.Level;
import java.util.logging.Logger;

class CommonTaskControl extends TaskControl {

    Core.gxModule apiHandle;
    int pid;

    public CommonTaskControl(Core.gxModule hModule, int pid) {
        this.apiHandle = hModule;
        this.pid = pid;
    }

    @Override
    public TaskControl Stop() throws General {
        if (pid == 0) return this;

        PrIns_2.cmPROCESS task;
        task = new PrIns_2.cmPROCESS();
        task.ProcessId = pid;

        Memory memprocess = task.Create();
        // stop process call
        apiHandle.Call(537444358, memprocess);
        // Reading the record back is what lets the next line pick up the returned pid; without it
        // ProcessId would still hold the value written.
        task.Read(memprocess);
        pid = task.ProcessId;//Process control task is returned in the same parameters
        return this;
    }

    @Override
    public void Wait() throws General {
        if (pid == 0) return;
        PrIns_2.cmPROCESS proc = new PrIns_2.cmPROCESS();
        proc.ProcessId = pid;
        Memory memprocess = proc.Create();
        // wait process call
        apiHandle.Call(537444359, memprocess);
        // Wait never reads the record back; it only clears pid once the call returns.
        this.pid = 0;
    }

    @Override
    public int getState() {
        // Unlike Stop and Wait there is no pid 0 check, so the call is made even when no process
        // is held.
        try {
            PrIns_2.cmPROCESS task;
            task = new PrIns_2.cmPROCESS();
            task.ProcessId = pid;

            Memory memprocess = task.Create();
            // check process call
            apiHandle.Call(537444357, memprocess);
            task.Read(memprocess);
            return task.Status;
        } catch (General ex) {
            // Any General failure is logged and reported as state 0.
            Logger.getLogger(TaskControl.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }
    
}
