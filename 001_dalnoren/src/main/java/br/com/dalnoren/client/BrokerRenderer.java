package br.com.dalnoren.client;

import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.broker.BrokerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The commission broker is drawn as a service human in role 2: the broker skin and the Sol
 * emblem, with the arm style and skin the broker itself carries. Brokers belong to no pathway.
 */
public final class BrokerRenderer extends ServiceHumanRenderer<BrokerEntity> {
    BrokerRenderer(EntityRendererProvider.Context context) {
        super(context, "", 2);
    }

    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BrokerContent.TYPE.get(), BrokerRenderer::new);
    }
}
