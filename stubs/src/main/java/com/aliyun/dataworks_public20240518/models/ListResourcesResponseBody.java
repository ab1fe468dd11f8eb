// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;
import java.util.List;

public class ListResourcesResponseBody extends TeaModel {
    public ListResourcesResponseBodyPagingInfo pagingInfo;

    public ListResourcesResponseBodyPagingInfo getPagingInfo() { return pagingInfo; }

    public static class ListResourcesResponseBodyPagingInfo extends TeaModel {
        public List<ListResourcesResponseBodyPagingInfoResources> resources;
    }

    public static class ListResourcesResponseBodyPagingInfoResources extends TeaModel {
        public String name;
    }
}
