// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;
import java.util.List;

/**
 * Paging info keeps only the instance list, without the SDK's pageNumber, pageSize and totalCount.
 */
public class ListTaskInstancesResponseBody extends TeaModel {
    public ListTaskInstancesResponseBodyPagingInfo pagingInfo;

    public ListTaskInstancesResponseBodyPagingInfo getPagingInfo() { return pagingInfo; }

    public static class ListTaskInstancesResponseBodyPagingInfo extends TeaModel {
        public List<ListTaskInstancesResponseBodyPagingInfoTaskInstances> taskInstances;

        public List<ListTaskInstancesResponseBodyPagingInfoTaskInstances> getTaskInstances() { return taskInstances; }
    }

    public static class ListTaskInstancesResponseBodyPagingInfoTaskInstances extends TeaModel {
        public Long id;
        public Long taskId;
        public String status;

        public Long getId() { return id; }
        public Long getTaskId() { return taskId; }
        public String getStatus() { return status; }
    }
}
