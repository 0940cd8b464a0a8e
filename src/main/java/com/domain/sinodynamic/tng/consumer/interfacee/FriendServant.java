/*
 * Declares friend-list services: fetching a friend list by location type through a listener,
 * reading local contacts and looking up one local contact. It also checks which permissions are
 * currently missing.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

import com.domain.sinodynamic.tng.consumer.exception.friend.impl.PermissionNotAvailableFriendLibException;
import com.domain.sinodynamic.tng.consumer.interfacee.friend.RequestFriendListListener;
import com.domain.sinodynamic.tng.consumer.model.AndroidContact;
import com.domain.sinodynamic.tng.consumer.model.LocationType;
import com.domain.sinodynamic.tng.consumer.servant.Servant;

import java.util.List;

public interface FriendServant extends Servant
{

  /**
   * Both request methods declare a checked permission exception, so callers must catch it or
   * declare it.
   */
  void requestFriendList(boolean retrieveAll, LocationType siteType, RequestFriendListListener friendList)
      throws PermissionNotAvailableFriendLibException;
  
  void requestFriendListFromLocal(ResultListener2<List<AndroidContact>, Throwable> listener)
      throws PermissionNotAvailableFriendLibException;

  void findFriendFromLocal(AndroidContact user, ResultListener<AndroidContact> listener);
  
  /** 
   * Check if we have all permission at that time.
   */
  boolean checkHasAllPermission();

  /**
   * Returns the names of the permissions not yet granted.
   */
  List<String> queryPermissionThatWeDoNotHave();

}
