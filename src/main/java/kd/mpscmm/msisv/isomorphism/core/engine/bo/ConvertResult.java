/*
 * Carries a list of IntegrationObject instances together with attachment items grouped first by a
 * bill id key and then by a string key. The no-argument constructor leaves both fields null.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.AttachmentItemInfo;

import org.apache.commons.collections4.MapUtils;

public class ConvertResult {

    /**
     * 集合单
     */
    private List<IntegrationObject> integrationObjects;

    private Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentInfoMap;

    public ConvertResult() {

    }

    public ConvertResult(List<IntegrationObject> integrationObjects, Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentInfoMap) {
        this.integrationObjects = integrationObjects;
        this.attachmentInfoMap = attachmentInfoMap;
    }

    public List<IntegrationObject> getIntegrationObjects() {
        return integrationObjects;
    }

    public Map<Object, Map<String, List<AttachmentItemInfo>>> getAttachmentInfoMap() {
        return attachmentInfoMap;
    }

    /**
     * MapUtils.getObject returns the empty map when the outer map is null or holds no value for
     * billId, so callers can iterate the result without a null check.
     */
    public Map<String, List<AttachmentItemInfo>> getAttachmentItemMap(Object billId) {
        return MapUtils.getObject(attachmentInfoMap, billId, Collections.emptyMap());
    }
}
