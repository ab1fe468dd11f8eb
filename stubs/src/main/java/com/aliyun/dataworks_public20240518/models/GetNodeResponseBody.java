// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class GetNodeResponseBody extends TeaModel {
    public GetNodeResponseBodyNode node;

    public GetNodeResponseBodyNode getNode() { return node; }

    public static class GetNodeResponseBodyNode extends TeaModel {
        public String spec;

        public String getSpec() { return spec; }
    }
}
