/*
 * Extends BaseRepo with settings calls, each returning an APIResultEntity directly rather than an
 * Observable. They cover version, info, cert and key checks, mobile, animation and KYC resources,
 * profile photo upload and the invite message. Several take a version string, forceCheckVersion
 * takes a CheckVersion argument object, and only uploadProfile declares IOException.
 */
package com.domain.sinodynamic.tng.consumer.repository;

import com.domain.sinodynamic.tng.consumer.interactor.CheckVersion;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

import java.io.File;
import java.io.IOException;

public interface TNGSettingRepo extends BaseRepo {

    APIResultEntity getVersionJson(String currentVersion);

    APIResultEntity forceCheckInfo(String version);

    APIResultEntity getMobileResources();

    APIResultEntity forceCheckVersion(CheckVersion.CheckVersionArg checkVersionArg);

    APIResultEntity forceGetCertInfo(String version);

    APIResultEntity forceGetKeyInfo();

    APIResultEntity getAnimations(String version);

    APIResultEntity getKYCResources(String version);

    APIResultEntity uploadProfile(String userId, File photoFile) throws IOException;

    APIResultEntity getInviteMessage();
}
