/*
 * Adds a single lookup of a User by its name.
 */
package com.lanvelor.ad.dao;

import com.lanvelor.ad.user.User;

public interface UserDao extends BaseDao<User>
{
    User findUserByName(String userName);
}
