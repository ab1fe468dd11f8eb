// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class GetTaskResponseBody extends TeaModel {
    public GetTaskResponseBodyTask task;

    public GetTaskResponseBodyTask getTask() { return task; }

    public static class GetTaskResponseBodyTask extends TeaModel {
        public String name;

        public String getName() { return name; }
    }
}
