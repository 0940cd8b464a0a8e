/*
 * Exposes users as rx Observables, one emitting the whole list and one for a single user chosen by
 * int id.
 */
package com.domain.sinodynamic.tng.consumer.repository;

import com.domain.sinodynamic.tng.consumer.model.User;

import java.util.List;

import rx.Observable;

public interface UserRepository {
    Observable<List<User>> users();

    Observable<User> user(int userId);
}
