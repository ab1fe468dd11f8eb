// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class GetProjectResponseBody extends TeaModel {
    public GetProjectResponseBodyProject project;

    public GetProjectResponseBodyProject getProject() { return project; }

    public static class GetProjectResponseBodyProject extends TeaModel {
        public Long id;
        public String name;

        public Long getId() { return id; }
        public String getName() { return name; }
    }
}
