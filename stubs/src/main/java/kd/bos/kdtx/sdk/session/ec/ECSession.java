// Stands in for the Kingdee Cosmic platform: an EC (eventual consistency) global session.
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.kdtx.sdk.session.DtxSession;

/**
 * An EC session (see DtxSession for when it ends): each registered service's {@code execute(param, null)} runs when
 * the transaction commits; on rollback the registrations are dropped.
 */
public class ECSession extends DtxSession {

    private String businessType;
    private List<String> businessInfo;

    ECSession(String scenesCode, DBRoute dbRoute) {
        super(EC, scenesCode, dbRoute);
    }

    void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    void setBusinessInfo(List<String> businessInfo) {
        this.businessInfo = businessInfo;
    }

    void register(String service, BaseECService ecService, Param param, String branchScenesCode, String bizId) {
        addBranch(new Branch("EC " + service + " (branch scene " + branchScenesCode + ", bizId " + bizId + ")") {
            @Override
            protected void complete(boolean committed) throws Exception {
                if (committed) {
                    runAs(() -> ecService.execute(param, null));
                }
            }
        });
    }

    @Override
    protected String describe() {
        return super.describe() + ", business type " + businessType + ", business info " + businessInfo;
    }
}
