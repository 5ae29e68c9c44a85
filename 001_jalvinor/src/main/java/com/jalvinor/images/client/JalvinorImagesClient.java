/*
 * Drives the client side of an image-placing protocol in which every message is a single type byte
 * followed by DataOutputStream fields, wrapped in a RawPayload. Choosing a file sends it in
 * chunks; the server's completion reply turns on placement mode, where each tick moves a preview
 * plane to the crosshair block and a right-click sends a place request. Server messages fill
 * PLACEMENTS and CACHE and notify ImagePlaneRenderer, while joining or leaving a server resets all
 * of this static state. Size limits start at defaults and are replaced by the server's hello.
 */
package com.jalvinor.images.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Registered as a Fabric client initializer; all state is static, so one instance is assumed per
 * client.
 */
public final class JalvinorImagesClient implements ClientModInitializer {
	/**
	 * Client-to-server type bytes; the value written first by send must match what the server
	 * expects.
	 */
	private static final byte C_HELLO=1, C_UPLOAD_BEGIN=2, C_UPLOAD_CHUNK=3, C_UPLOAD_FINISH=4, C_PLACE=5, C_REMOVE=6, C_REQUEST_SYNC=7;
	/**
	 * Server-to-client type bytes dispatched in handle; any other value falls through the switch
	 * and is ignored.
	 */
	private static final byte S_HELLO=20, S_UPLOAD_ACCEPT=21, S_UPLOAD_COMPLETE=22, S_ERROR=23,
			S_PLACEMENT_UPSERT=24, S_PLACEMENT_REMOVE=25, S_IMAGE_BEGIN=26, S_IMAGE_CHUNK=27, S_IMAGE_END=28;
	private static final ImageCache CACHE=new ImageCache();
	/**
	 * Keyed by placement id, so an upsert for a known id replaces the earlier entry.
	 */
	private static final Map<UUID,ClientPlacement> PLACEMENTS=new ConcurrentHashMap<>();
	/**
	 * The preview uses fixed ids so it never collides with a server placement id. The max limits
	 * default to 5x5 blocks, 10 images and 4 MB until S_HELLO overwrites them. pendingPixel* hold
	 * the size of the file being uploaded and are copied to sourcePixel* only on completion, which
	 * resize then uses. placementScale is the longest side in blocks, and placementW/H are derived
	 * from it.
	 */
	private static final KeyMapping.Category CATEGORY=KeyMapping.Category.register(Identifier.fromNamespaceAndPath("jalvinor","images"));private static final UUID PREVIEW_ID=new UUID(0L,1L), PREVIEW_OWNER=new UUID(0L,2L);private static final double PLACEMENT_REACH=10.0D;private static KeyMapping uploadKey;private static int maxW=5,maxH=5,maxImages=10,maxBytes=4*1024*1024;private static UUID lastUploaded;private static byte[] pendingLocalBytes;private static int pendingPixelW=1,pendingPixelH=1,sourcePixelW=1,sourcePixelH=1,placementScale=5,placementW=1,placementH=1; private static boolean placementMode=false; private static ClientPlacement currentPreview;
	@Override public void onInitializeClient(){
		// Every server message arrives as raw bytes and goes through handle.
		ClientPlayNetworking.registerGlobalReceiver(RawPayload.TYPE,(p,ctx)->handle(p.data()));
		uploadKey=KeyMappingHelper.registerKeyMapping(new KeyMapping("key.doodesimages.upload",InputConstants.Type.KEYSYM,GLFW.GLFW_KEY_KP_9,CATEGORY));
		ClientTickEvents.END_CLIENT_TICK.register(JalvinorImagesClient::tickClient);
		// Only main-hand clicks on the client side are handled. Returning FAIL stops the click
		// from going on to normal block use. Sneaking while in placement mode cancels the preview
		// before any removal check.
		UseBlockCallback.EVENT.register((player,level,hand,hit)->{if(!level.isClientSide()||hand!=InteractionHand.MAIN_HAND)return InteractionResult.PASS;if(player.isShiftKeyDown()&&placementMode){cancelPlacementPreview();return InteractionResult.FAIL;}
			var existing=findPlacementAt(hit);
			// A plain click on an existing image asks the server to remove it, even outside
			// placement mode.
			if(!player.isShiftKeyDown()&&existing!=null){removePlacement(existing);return InteractionResult.FAIL;}
			// Placement mode is not left after placing, so the same image can be placed again.
			if(placementMode&&!player.isShiftKeyDown()){currentPreview=previewFromHit(hit);if(currentPreview!=null){ImagePlaneRenderer.setPreview(currentPreview,CACHE);confirmPreview();}else msg("Aim at a solid surface first.");return InteractionResult.FAIL;}return InteractionResult.PASS;});
		// State is reset before HELLO and REQUEST_SYNC are sent, so the sync reply fills empty
		// maps.
		ClientPlayConnectionEvents.JOIN.register((h,s,c)->{PLACEMENTS.clear();CACHE.clear();ImagePlaneRenderer.clear();MediaAudioManager.clear();lastUploaded=null;placementMode=false;currentPreview=null;send(o->o.writeByte(C_HELLO));send(o->o.writeByte(C_REQUEST_SYNC));});
		ClientPlayConnectionEvents.DISCONNECT.register((h,c)->{PLACEMENTS.clear();CACHE.clear();ImagePlaneRenderer.clear();MediaAudioManager.clear();lastUploaded=null;placementMode=false;currentPreview=null;});
		ImagePlaneRenderer.register();
	}
	/**
	 * Every queued key press is drained each tick, and the preview follows the crosshair only
	 * while a level and player exist.
	 */
	private static void tickClient(Minecraft client){while(uploadKey.consumeClick())chooseAndUpload();MediaAudioManager.tick(client,PLACEMENTS.values(),CACHE);if(placementMode&&client.level!=null&&client.player!=null){updatePreview(client); return;}if(!placementMode)ImagePlaneRenderer.clearPreview();}
	/**
	 * Rejects files over maxBytes. ImageIO supplies the pixel size, or FfmpegMediaDecoder does for
	 * MP4. The declared block size uses the largest allowed scale, capped at 5. The data goes out
	 * as BEGIN, numbered CHUNKs and FINISH under one random token; for example, 50000 bytes makes
	 * 3 chunks of 24000, 24000 and 2000. Any throwable becomes a chat message, falling back to the
	 * class name when the message is blank.
	 */
	private static void chooseAndUpload(){Minecraft mc=Minecraft.getInstance();if(mc.level==null)return;String path=TinyFileDialogs.tinyfd_openFileDialog("Choose image for JALVINOR SMP","",null,"Images",false);if(path==null)return;try{byte[] data=Files.readAllBytes(Path.of(path));if(data.length>maxBytes){msg("Image is too large. Max "+(maxBytes/1024/1024)+" MB");return;}int pxW=1,pxH=1;BufferedImage probe=ImageIO.read(new ByteArrayInputStream(data));if(probe!=null){pxW=probe.getWidth();pxH=probe.getHeight();}else if(FfmpegMediaDecoder.isMp4(data)){int[] size=FfmpegMediaDecoder.probeSize(data);pxW=size[0];pxH=size[1];}else{msg("Unsupported file. Use PNG, JPG/JPEG, GIF, or H.264 MP4.");return;}pendingPixelW=Math.max(1,pxW);pendingPixelH=Math.max(1,pxH);pendingLocalBytes=data;placementScale=Math.min(5,Math.max(1,Math.max(maxW,maxH)));int[]dims=dimensionsForScale(placementScale,pendingPixelW,pendingPixelH);int w=dims[0],h=dims[1];UUID token=UUID.randomUUID();String name=Path.of(path).getFileName().toString();send(o->{o.writeByte(C_UPLOAD_BEGIN);writeUuid(o,token);o.writeUTF(name);o.writeInt(w);o.writeInt(h);o.writeInt(data.length);});int chunk=24000,count=(data.length+chunk-1)/chunk;for(int i=0;i<count;i++){int off=i*chunk,len=Math.min(chunk,data.length-off);int idx=i;send(o->{o.writeByte(C_UPLOAD_CHUNK);writeUuid(o,token);o.writeInt(idx);o.writeInt(len);o.write(data,off,len);});}send(o->{o.writeByte(C_UPLOAD_FINISH);writeUuid(o,token);});hud("Uploading "+name);}catch(Throwable e){String detail=e.getMessage();if(detail==null||detail.isBlank())detail=e.getClass().getSimpleName();msg("Upload failed safely: "+detail);}}
	/**
	 * Leaves lastUploaded set, but with placementMode off the preview is no longer shown.
	 */
	private static void cancelPlacementPreview(){placementMode=false;currentPreview=null;ImagePlaneRenderer.clearPreview();hud("Preview cancelled");}
	/**
	 * The preview is hidden while the crosshair is on an existing image. previewFromHit anchors
	 * the plane on the clicked block and shifts it by (w-1)/2 and (h-1)/2 along the face's two
	 * axes to roughly centre it; for w=4 that gives halfW=1, covering clicked x-1 to x+2.
	 * confirmPreview sends the preview's image id, origin, face and size as C_PLACE.
	 */
	private static void updatePreview(Minecraft mc){BlockHitResult hit=placementHit(mc);if(hit!=null&&findPlacementAt(hit)!=null){currentPreview=null;ImagePlaneRenderer.clearPreview();return;}ClientPlacement preview=previewFromCrosshair(mc);currentPreview=preview;if(preview==null){ImagePlaneRenderer.clearPreview();return;}ImagePlaneRenderer.setPreview(preview,CACHE);}private static ClientPlacement previewFromCrosshair(Minecraft mc){if(lastUploaded==null)return null;BlockHitResult hit=placementHit(mc);if(hit==null)return null;return previewFromHit(hit);}private static BlockHitResult placementHit(Minecraft mc){if(mc.player==null)return null;HitResult result=mc.player.pick(PLACEMENT_REACH,1F,false);return result instanceof BlockHitResult hit&&hit.getType()==HitResult.Type.BLOCK?hit:null;}private static ClientPlacement previewFromHit(BlockHitResult hit){if(lastUploaded==null)return null;BlockPos clicked=hit.getBlockPos();String face=hit.getDirection().name();int w=Math.max(1,placementW),h=Math.max(1,placementH);int x=clicked.getX(),y=clicked.getY(),z=clicked.getZ();int halfW=(w-1)/2,halfH=(h-1)/2;switch(face){case "NORTH","SOUTH"->{x-=halfW;y-=halfH;}case "EAST","WEST"->{z-=halfW;y-=halfH;}case "UP","DOWN"->{x-=halfW;z-=halfH;}default->{return null;}}return new ClientPlacement(PREVIEW_ID,lastUploaded,PREVIEW_OWNER,"",x,y,z,face,w,h);}private static void confirmPreview(){ClientPlacement p=currentPreview;if(p==null){msg("Aim at a solid surface first.");return;}send(o->{o.writeByte(C_PLACE);writeUuid(o,p.imageId());o.writeInt(p.x());o.writeInt(p.y());o.writeInt(p.z());o.writeUTF(p.face());o.writeInt(p.width());o.writeInt(p.height());});hud("Image placed");}
	/**
	 * Both handlers return true only when they consumed the input, and decline while a screen is
	 * open. resize steps the scale by one within 1 to max(maxW,maxH) and recomputes the block size
	 * from the uploaded file's pixel size.
	 */
	public static boolean handleMouseScroll(double vertical){if(!placementMode||lastUploaded==null||vertical==0D)return false;Minecraft mc=Minecraft.getInstance();if(mc.level==null||mc.player==null)return false;try{if(mc.gui.screen()!=null)return false;}catch(Exception ignored){}resize(vertical>0D?1:-1);updatePreview(mc);return true;}public static boolean handlePlacementRightClick(){if(!placementMode||lastUploaded==null)return false;Minecraft mc=Minecraft.getInstance();if(mc.level==null||mc.player==null)return false;try{if(mc.gui.screen()!=null)return false;}catch(Exception ignored){}if(mc.player.isShiftKeyDown()){cancelPlacementPreview();return true;}BlockHitResult hit=placementHit(mc);if(hit==null){msg("Aim at a solid surface within 10 blocks first.");return true;}var existing=findPlacementAt(hit);if(existing!=null){removePlacement(existing);return true;}currentPreview=previewFromHit(hit);if(currentPreview!=null){ImagePlaneRenderer.setPreview(currentPreview,CACHE);confirmPreview();}else msg("Aim at a solid surface within 10 blocks first.");return true;}private static void resize(int direction){int maxScale=Math.max(1,Math.max(maxW,maxH));int next=Math.max(1,Math.min(maxScale,placementScale+direction));if(next==placementScale)return;placementScale=next;int[] dims=dimensionsForScale(placementScale,sourcePixelW,sourcePixelH);placementW=dims[0];placementH=dims[1];}
	/**
	 * The longer pixel side is set to the scale (capped by its limit) and the other side follows
	 * the aspect ratio, then the result is refitted if it exceeds its limit. For example,
	 * 1920x1080 at scale 5 gives 5x3 (round 2.8125). A square image with maxH=2 gives h=5, which
	 * is reduced to 2, and then w=2.
	 */
	private static int[] dimensionsForScale(int scale,int pxW,int pxH){scale=Math.max(1,scale);pxW=Math.max(1,pxW);pxH=Math.max(1,pxH);int w,h;if(pxW>=pxH){w=Math.min(scale,maxW);h=Math.max(1,(int)Math.round(w*(double)pxH/pxW));if(h>maxH){h=maxH;w=Math.max(1,(int)Math.round(h*(double)pxW/pxH));}}else{h=Math.min(scale,maxH);w=Math.max(1,(int)Math.round(h*(double)pxW/pxH));if(w>maxW){w=maxW;h=Math.max(1,(int)Math.round(w*(double)pxH/pxW));}}w=Math.max(1,Math.min(maxW,w));h=Math.max(1,Math.min(maxH,h));return new int[]{w,h};}
	/**
	 * A block matches a placement when it lies in the placement's plane (same face, equal fixed
	 * coordinate) and inside its width and height span; the first match in map iteration order
	 * wins. Removal only sends C_REMOVE and relies on the server's S_PLACEMENT_REMOVE to update
	 * PLACEMENTS.
	 */
	private static void removeAtCrosshair(){Minecraft mc=Minecraft.getInstance();if(!(mc.hitResult instanceof BlockHitResult hit)||hit.getType()!=HitResult.Type.BLOCK){msg("Look at a JALVINOR image first.");return;}ClientPlacement found=findPlacementAt(hit);if(found==null){msg("No JALVINOR image found where you are looking.");return;}removePlacement(found);}private static ClientPlacement findPlacementAt(BlockHitResult hit){BlockPos b=hit.getBlockPos();String face=hit.getDirection().name();for(ClientPlacement p:PLACEMENTS.values()){if(!p.face().equalsIgnoreCase(face))continue;int w=Math.max(1,p.width()),h=Math.max(1,p.height());boolean inside=switch(face){case "NORTH","SOUTH"->b.getZ()==p.z()&&b.getX()>=p.x()&&b.getX()<p.x()+w&&b.getY()>=p.y()&&b.getY()<p.y()+h;case "EAST","WEST"->b.getX()==p.x()&&b.getZ()>=p.z()&&b.getZ()<p.z()+w&&b.getY()>=p.y()&&b.getY()<p.y()+h;case "UP","DOWN"->b.getY()==p.y()&&b.getX()>=p.x()&&b.getX()<p.x()+w&&b.getZ()>=p.z()&&b.getZ()<p.z()+h;default->false;};if(inside)return p;}return null;}private static void removePlacement(ClientPlacement found){send(o->{o.writeByte(C_REMOVE);writeUuid(o,found.id());});hud("Image removed");}
	/**
	 * S_HELLO discards its first int before the limits. S_UPLOAD_COMPLETE stores the locally read
	 * bytes in the cache under the server's image id and switches on placement mode. Image data
	 * arrives as BEGIN, CHUNK and END, and the renderer is told about changes after each END,
	 * upsert or removal. A malformed packet is reported rather than thrown.
	 */
	private static void handle(byte[] bytes){try(DataInputStream in=new DataInputStream(new ByteArrayInputStream(bytes))){byte t=in.readByte();switch(t){case S_HELLO->{in.readInt();maxW=in.readInt();maxH=in.readInt();maxImages=in.readInt();maxBytes=in.readInt();msg("JALVINOR Images connected. Max size: "+maxW+"x"+maxH+".");}case S_UPLOAD_ACCEPT->readUuid(in);case S_UPLOAD_COMPLETE->{lastUploaded=readUuid(in);in.readInt();in.readInt();sourcePixelW=pendingPixelW;sourcePixelH=pendingPixelH;if(pendingLocalBytes!=null)CACHE.put(lastUploaded,pendingLocalBytes);int[]dims=dimensionsForScale(placementScale,sourcePixelW,sourcePixelH);placementW=dims[0];placementH=dims[1];pendingLocalBytes=null;placementMode=true;hud("Upload complete — move mouse, scroll to resize, right-click to place");}case S_ERROR->msg(in.readUTF());case S_PLACEMENT_UPSERT->{UUID id=readUuid(in);UUID image=readUuid(in);UUID owner=readUuid(in);String world=in.readUTF();int x=in.readInt(),y=in.readInt(),z=in.readInt();String face=in.readUTF();int w=in.readInt(),h=in.readInt();PLACEMENTS.put(id,new ClientPlacement(id,image,owner,world,x,y,z,face,w,h));ImagePlaneRenderer.onPlacementsChanged(PLACEMENTS.values(),CACHE);}case S_PLACEMENT_REMOVE->{PLACEMENTS.remove(readUuid(in));ImagePlaneRenderer.onPlacementsChanged(PLACEMENTS.values(),CACHE);}case S_IMAGE_BEGIN->{UUID id=readUuid(in);String sha=in.readUTF();int w=in.readInt(),h=in.readInt(),total=in.readInt(),chunks=in.readInt();CACHE.begin(id,sha,w,h,total,chunks);}case S_IMAGE_CHUNK->{UUID id=readUuid(in);int idx=in.readInt(),len=in.readInt();CACHE.chunk(id,idx,in.readNBytes(len));}case S_IMAGE_END->{UUID id=readUuid(in);CACHE.end(id);ImagePlaneRenderer.onPlacementsChanged(PLACEMENTS.values(),CACHE);}}}catch(Exception e){msg("JALVINOR Images packet error: "+e.getMessage());}}
	/**
	 * Buffers the whole message before sending, so a writer that throws sends nothing.
	 */
	private static void send(Writer w){try{ByteArrayOutputStream b=new ByteArrayOutputStream();try(DataOutputStream out=new DataOutputStream(b)){w.write(out);}ClientPlayNetworking.send(new RawPayload(b.toByteArray()));}catch(Exception e){msg("Send failed: "+e.getMessage());}}
	/**
	 * Reads the 16 bytes that writeUuid writes, most significant half first.
	 */
	private static UUID readUuid(DataInputStream in) throws IOException{return new UUID(in.readLong(),in.readLong());}
	private static void writeUuid(DataOutputStream out,UUID id) throws IOException{out.writeLong(id.getMostSignificantBits());out.writeLong(id.getLeastSignificantBits());}
	/**
	 * Shows the text on the action bar. The call is queued on the client thread, and nothing is
	 * shown when there is no player.
	 */
	private static void hud(String s){Minecraft mc=Minecraft.getInstance();mc.execute(()->{if(mc.player!=null)mc.player.displayClientMessage(Component.literal(s),true);});}
	/**
	 * msg prefixes the text and posts it to chat on the client thread. Writer lets send callers
	 * supply the message body as a lambda that may throw IOException.
	 */
	static void rendererMessage(String s){msg(s);}private static void msg(String s){Minecraft mc=Minecraft.getInstance();mc.execute(()->{if(mc.player!=null)mc.player.sendSystemMessage(Component.literal("[JALVINOR Images] "+s));});}private interface Writer{void write(DataOutputStream out) throws IOException;}
}
