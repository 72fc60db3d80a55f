/*
 * Serves dashboard figures under /api/dashboard by handing each request straight to
 * DashboardManager and returning its result unchanged.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.managerdomain.web.DashboardNumbers;
import com.zenrelix.ascema.managerdomain.web.TaskTotals;
import com.zenrelix.ascema.managerservice.controllers.dashboard.DashboardManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/dashboard")
public class DashboardRestService {

    @Autowired
    private DashboardManager dashboardManager;

    @RequestMapping("/tasktotals")
    TaskTotals getTaskTotals() {
        return dashboardManager.getTaskTotals();
    }

    /**
     * The num path segment is passed to getDashboardNumbers as given; any meaning or range check
     * is left to DashboardManager.
     */
    @RequestMapping("/dashboardnumbers/{num}")
    public DashboardNumbers getTopDevices(@PathVariable("num") Integer num) {
        return dashboardManager.getDashboardNumbers(num);
    }
}
