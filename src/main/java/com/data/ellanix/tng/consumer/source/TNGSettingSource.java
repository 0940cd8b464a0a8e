/*
 * Settings repository that forwards each request to the matching static APIImpl call and converts
 * the returned APIResult into a domain APIResultEntity with APIResultMapper.turn. It holds no
 * state, and each method returns the mapped result directly on the caller's thread, so any
 * blocking inside APIImpl blocks the caller.
 */
package com.data.ellanix.tng.consumer.source;

import com.data.ellanix.tng.consumer.entity.mapper.APIResultMapper;
import com.data.ellanix.tng.consumer.net.api.APIImpl;
import com.domain.sinodynamic.tng.consumer.interactor.CheckVersion;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;

import java.io.File;
import java.io.IOException;

public class TNGSettingSource extends BaseSource implements TNGSettingRepo {

    @Override
    public APIResultEntity forceCheckVersion(CheckVersion.CheckVersionArg arg) {
        // Unpacks the version number and platform from the argument, e.g. "3.0" and "ANDROID" as
        // in the manual version check.
        return APIResultMapper.turn(APIImpl.forceCheckVersionTask(arg.getVersionNumber(), arg.getPlatform()));
    }

    @Override
    public APIResultEntity forceGetKeyInfo() {
        return APIResultMapper.turn(APIImpl.forceGetKeyInfo());
    }

    @Override
    public APIResultEntity forceGetCertInfo(String certPath) {
        // The certificate path is passed through unchanged, and no existence check is made here.
        return APIResultMapper.turn(APIImpl.forceGetCertInfo(certPath));
    }

    @Override
    public APIResultEntity forceCheckInfo(String checkSum) {
        return APIResultMapper.turn(APIImpl.forceCheckInfo(checkSum));
    }

    @Override
    public APIResultEntity getMobileResources() {
        return APIResultMapper.turn(APIImpl.getMobileResources());
    }

    @Override
    public APIResultEntity getVersionJson(String checkSum) {
        return APIResultMapper.turn(APIImpl.getVersionJson(checkSum));
    }

    @Override
    public APIResultEntity getInviteMessage() {
        return APIResultMapper.turn(APIImpl.getInviteMessage());
    }

    @Override
    public APIResultEntity getAnimations(String key) {
        return APIResultMapper.turn(APIImpl.getAnimations(key));
    }

    @Override
    public APIResultEntity getKYCResources(String channel) {
        return APIResultMapper.turn(APIImpl.getKYCResources(channel));
    }

    @Override
    public APIResultEntity uploadProfile(String channel, File profile) throws IOException {
        // The only method here that declares IOException, which it lets propagate from
        // APIImpl.uploadProfile to the caller unmapped.
        return APIResultMapper.turn(APIImpl.uploadProfile(channel, profile));
    }
}
