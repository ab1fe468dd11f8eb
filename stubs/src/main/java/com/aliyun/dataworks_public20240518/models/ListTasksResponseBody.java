// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;
import java.util.List;

/**
 * Keeps only each task's id, and no pageNumber, pageSize or totalCount.
 */
public class ListTasksResponseBody extends TeaModel {
    public ListTasksResponseBodyPagingInfo pagingInfo;

    public ListTasksResponseBodyPagingInfo getPagingInfo() { return pagingInfo; }

    public static class ListTasksResponseBodyPagingInfo extends TeaModel {
        public List<ListTasksResponseBodyPagingInfoTasks> tasks;

        public List<ListTasksResponseBodyPagingInfoTasks> getTasks() { return tasks; }
    }

    public static class ListTasksResponseBodyPagingInfoTasks extends TeaModel {
        public Long id;

        public Long getId() { return id; }
    }
}
