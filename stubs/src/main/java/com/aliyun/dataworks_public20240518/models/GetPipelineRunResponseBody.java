// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;
import java.util.List;

/**
 * Holds only status and stages, and per stage only step, code and status; the SDK models carry
 * more fields, such as RequestId.
 */
public class GetPipelineRunResponseBody extends TeaModel {
    public GetPipelineRunResponseBodyPipeline pipeline;

    public GetPipelineRunResponseBodyPipeline getPipeline() { return pipeline; }

    public static class GetPipelineRunResponseBodyPipeline extends TeaModel {
        public String status;
        public List<GetPipelineRunResponseBodyPipelineStages> stages;

        public String getStatus() { return status; }
        public List<GetPipelineRunResponseBodyPipelineStages> getStages() { return stages; }
    }

    public static class GetPipelineRunResponseBodyPipelineStages extends TeaModel {
        public Integer step;
        public String code;
        public String status;

        public Integer getStep() { return step; }
        public String getCode() { return code; }
        public String getStatus() { return status; }
    }
}
