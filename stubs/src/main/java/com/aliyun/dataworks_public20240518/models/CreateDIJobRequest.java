// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;
import java.util.List;
import java.util.Map;

public class CreateDIJobRequest extends TeaModel {
    public Long projectId;
    public String jobName;
    public String migrationType;
    public String sourceDataSourceType;
    public String destinationDataSourceType;
    public List<CreateDIJobRequestSourceDataSourceSettings> sourceDataSourceSettings;
    public List<CreateDIJobRequestDestinationDataSourceSettings> destinationDataSourceSettings;
    public CreateDIJobRequestResourceSettings resourceSettings;
    public List<CreateDIJobRequestTableMappings> tableMappings;
    public CreateDIJobRequestJobSettings jobSettings;

    public CreateDIJobRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public CreateDIJobRequest setJobName(String jobName) { this.jobName = jobName; return this; }
    public CreateDIJobRequest setMigrationType(String migrationType) { this.migrationType = migrationType; return this; }
    public CreateDIJobRequest setSourceDataSourceType(String sourceDataSourceType) { this.sourceDataSourceType = sourceDataSourceType; return this; }
    public CreateDIJobRequest setDestinationDataSourceType(String destinationDataSourceType) { this.destinationDataSourceType = destinationDataSourceType; return this; }
    public CreateDIJobRequest setSourceDataSourceSettings(List<CreateDIJobRequestSourceDataSourceSettings> sourceDataSourceSettings) { this.sourceDataSourceSettings = sourceDataSourceSettings; return this; }
    public CreateDIJobRequest setDestinationDataSourceSettings(List<CreateDIJobRequestDestinationDataSourceSettings> destinationDataSourceSettings) { this.destinationDataSourceSettings = destinationDataSourceSettings; return this; }
    public CreateDIJobRequest setResourceSettings(CreateDIJobRequestResourceSettings resourceSettings) { this.resourceSettings = resourceSettings; return this; }
    public CreateDIJobRequest setTableMappings(List<CreateDIJobRequestTableMappings> tableMappings) { this.tableMappings = tableMappings; return this; }
    public CreateDIJobRequest setJobSettings(CreateDIJobRequestJobSettings jobSettings) { this.jobSettings = jobSettings; return this; }

    public static class CreateDIJobRequestSourceDataSourceSettings extends TeaModel {
        public String dataSourceName;
        public CreateDIJobRequestSourceDataSourceSettingsDataSourceProperties dataSourceProperties;

        public CreateDIJobRequestSourceDataSourceSettings setDataSourceName(String dataSourceName) { this.dataSourceName = dataSourceName; return this; }
        public CreateDIJobRequestSourceDataSourceSettings setDataSourceProperties(CreateDIJobRequestSourceDataSourceSettingsDataSourceProperties dataSourceProperties) { this.dataSourceProperties = dataSourceProperties; return this; }
    }

    /**
     * Unlike the published model, this stub has no setters for encoding or timezone, so it can be
     * filled only through build or by direct field access.
     */
    public static class CreateDIJobRequestSourceDataSourceSettingsDataSourceProperties extends TeaModel {
        public String encoding;
        public String timezone;

        public static CreateDIJobRequestSourceDataSourceSettingsDataSourceProperties build(Map<String, ?> map) throws Exception {
            return TeaModel.build(map, new CreateDIJobRequestSourceDataSourceSettingsDataSourceProperties());
        }
    }

    public static class CreateDIJobRequestDestinationDataSourceSettings extends TeaModel {
        public String dataSourceName;

        public CreateDIJobRequestDestinationDataSourceSettings setDataSourceName(String dataSourceName) { this.dataSourceName = dataSourceName; return this; }
    }

    public static class CreateDIJobRequestResourceSettings extends TeaModel {
        public CreateDIJobRequestResourceSettingsScheduleResourceSettings scheduleResourceSettings;

        public CreateDIJobRequestResourceSettings setScheduleResourceSettings(CreateDIJobRequestResourceSettingsScheduleResourceSettings scheduleResourceSettings) { this.scheduleResourceSettings = scheduleResourceSettings; return this; }
    }

    public static class CreateDIJobRequestResourceSettingsScheduleResourceSettings extends TeaModel {
        public String resourceGroupIdentifier;

        public CreateDIJobRequestResourceSettingsScheduleResourceSettings setResourceGroupIdentifier(String resourceGroupIdentifier) { this.resourceGroupIdentifier = resourceGroupIdentifier; return this; }
    }

    public static class CreateDIJobRequestTableMappings extends TeaModel {
        public List<CreateDIJobRequestTableMappingsSourceObjectSelectionRules> sourceObjectSelectionRules;

        public CreateDIJobRequestTableMappings setSourceObjectSelectionRules(List<CreateDIJobRequestTableMappingsSourceObjectSelectionRules> sourceObjectSelectionRules) { this.sourceObjectSelectionRules = sourceObjectSelectionRules; return this; }
    }

    public static class CreateDIJobRequestTableMappingsSourceObjectSelectionRules extends TeaModel {
        public String objectType;
        public String expression;

        public CreateDIJobRequestTableMappingsSourceObjectSelectionRules setObjectType(String objectType) { this.objectType = objectType; return this; }
        public CreateDIJobRequestTableMappingsSourceObjectSelectionRules setExpression(String expression) { this.expression = expression; return this; }
    }

    public static class CreateDIJobRequestJobSettings extends TeaModel {
        public List<CreateDIJobRequestJobSettingsRuntimeSettings> runtimeSettings;

        public CreateDIJobRequestJobSettings setRuntimeSettings(List<CreateDIJobRequestJobSettingsRuntimeSettings> runtimeSettings) { this.runtimeSettings = runtimeSettings; return this; }
    }

    public static class CreateDIJobRequestJobSettingsRuntimeSettings extends TeaModel {
        public String name;
        public String value;

        public CreateDIJobRequestJobSettingsRuntimeSettings setName(String name) { this.name = name; return this; }
        public CreateDIJobRequestJobSettingsRuntimeSettings setValue(String value) { this.value = value; return this; }
    }
}
