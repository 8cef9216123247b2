/*
 * Contract for screens set up from a TaskInfo, then refreshed with arbitrary arguments.
 */
package com.garvavia.dltv.web;

import com.garvavia.dltv.been.TaskInfo;

public interface IWeiboActivity {
    void init(TaskInfo taskinfo);
    /**
     * Varargs permit zero arguments.
     */
    void refresh(Object... args);
}
