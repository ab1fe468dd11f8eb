// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class GetTaskInstanceResponseBody extends TeaModel {
    public GetTaskInstanceResponseBodyTaskInstance taskInstance;

    public GetTaskInstanceResponseBodyTaskInstance getTaskInstance() { return taskInstance; }

    public static class GetTaskInstanceResponseBodyTaskInstance extends TeaModel {
        public Long id;
        public String taskName;

        public Long getId() { return id; }
        public String getTaskName() { return taskName; }
    }
}
