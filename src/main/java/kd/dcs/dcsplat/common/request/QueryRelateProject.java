/*
 * Request carrying a list of project ids whose related projects are looked up; the list is held by
 * reference.
 */
package kd.dcs.dcsplat.common.request;

import java.util.List;

/**
 * 查询关联项目请求：项目id列表
 */
public class QueryRelateProject extends RequestBody {

    private List<Long> projectIds;

    public List<Long> getProjectIds() {
        return projectIds;
    }

    public void setProjectIds(List<Long> projectIds) {
        this.projectIds = projectIds;
    }
}
