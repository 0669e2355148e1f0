package com.zallavia.psc.service;

import org.springframework.stereotype.Service;

/**
 * The user and device statistics service. The controllers that inject it call none of its work,
 * so it offers nothing yet; it exists as the bean they need.
 */
@Service
public class UserAndDeviceStatisticService {
}
