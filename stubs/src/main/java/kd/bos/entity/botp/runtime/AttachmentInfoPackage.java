// Stands in for the Kingdee Cosmic platform: the attachments of one bill (panel key -> items) and the in-memory attachment store.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentInfoPackage {

    /** 附件库：实体标识/单据主键 -> 附件面板标识 -> 附件 */
    private static final Map<String, Map<String, List<AttachmentItemInfo>>> STORE = new ConcurrentHashMap<>();

    private String appId;
    private String formId;
    private Object pkId;
    private Map<String, List<AttachmentItemInfo>> attachmentInfo;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setAttachmentInfo(Map<String, List<AttachmentItemInfo>> attachmentInfo) {
        this.attachmentInfo = attachmentInfo;
    }

    /** 把附件挂到单据（formId + pkId）上，追加到各附件面板已有的附件之后 */
    public void persist() {
        if (formId == null || pkId == null || attachmentInfo == null) {
            throw new IllegalStateException("附件缺少单据标识、主键或附件信息");
        }
        Map<String, List<AttachmentItemInfo>> panels = STORE.computeIfAbsent(key(formId, pkId), k -> new ConcurrentHashMap<>());
        attachmentInfo.forEach((panelKey, items) ->
            panels.computeIfAbsent(panelKey, k -> Collections.synchronizedList(new ArrayList<>())).addAll(items));
    }

    /** 单据的附件（附件面板标识 -> 附件），没有时为空 */
    public static Map<String, List<AttachmentItemInfo>> load(String formId, Object pkId) {
        Map<String, List<AttachmentItemInfo>> copy = new LinkedHashMap<>();
        STORE.getOrDefault(key(formId, pkId), Collections.emptyMap())
            .forEach((panelKey, items) -> copy.put(panelKey, new ArrayList<>(items)));
        return copy;
    }

    private static String key(String formId, Object pkId) {
        return formId + "/" + pkId;
    }
}
