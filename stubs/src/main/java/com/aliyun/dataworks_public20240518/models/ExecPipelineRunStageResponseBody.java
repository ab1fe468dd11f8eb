// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class ExecPipelineRunStageResponseBody extends TeaModel {
    public Boolean success;

    public Boolean getSuccess() { return success; }
}
